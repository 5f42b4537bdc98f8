/*
 * Handles a tap on one of ActivationActivity's send buttons. It reads the trimmed text of the
 * field that mode selects, shows the progress dialog, and passes mode and text to the activity's
 * activationClient. The request carries a listener that wraps an ActivationResultCallback for the
 * same mode. Replies to mode 0 go through ResponseRelay, and replies to any other mode go through
 * CertSavingHandler.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;

import app.model.CertSavingHandler;
import app.model.GalsaliaApi;
import app.model.ResponseRelay;

import jp.co.galsalia.PackeSave.Activity.ActivationActivity;
import jp.co.galsalia.PackeSave.R;

/**
 * The send buttons of ActivationActivity: mode 0 sends the e-mail address (sendmail), mode 1 the
 * activation code (sendcode), whose reply may carry the device certificate.
 */
public final class ActivationSubmitListener implements View.OnClickListener {
    public final ActivationActivity activity;
    public final int mode;

    public ActivationSubmitListener(final ActivationActivity activity, final int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        // Mode 0 reads the mail address field, and any other value reads the activation code
        // field.
        EditText input = activity.findViewById(mode == 0 ? R.id.mail_address_edit : R.id.activation_code_edit);
        String text = EditTextUtils.getTrimmedText(input);
        activity.showProgressDialog();
        GalsaliaApi api = activity.activationClient;
        ActivationResultCallback callback = new ActivationResultCallback(activity, mode);
        // The same callback gets the result either way; only the wrapper in front of it changes
        // with mode.
        GalsaliaApi.ResultListener listener = (mode == 0) ? new ResponseRelay(api, callback) : new CertSavingHandler(api, callback);
        api.sendRegistration(activity, mode, text, listener);
    }
}
