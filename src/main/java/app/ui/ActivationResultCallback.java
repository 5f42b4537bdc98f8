/*
 * Turns the return code of an activation request into a message on ActivationActivity: it closes
 * the activity's progress dialog, picks a string resource by code, and shows that text in the
 * activity's message dialog. The mode given at construction comes from the send button that
 * started the request and only decides which success text a code of 0 gets.
 */
package app.ui;

import app.model.GalsaliaApi;

import jp.co.galsalia.PackeSave.Activity.ActivationActivity;
import jp.co.galsalia.PackeSave.R;

/**
 * Ends the progress of ActivationActivity and shows the message for the reply's return code:
 * 0 done, 30 cancelled, 22/23/24/90 no answer from the server, any other code refused.
 */
public final class ActivationResultCallback implements GalsaliaApi.ResponseCallback {
    public final ActivationActivity activity;
    public final int mode;

    public ActivationResultCallback(final ActivationActivity activity, final int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    public final void onResult(int rc) {
        // The reference is cleared after dismissal, so a later result finds no dialog and does not
        // dismiss the same one twice.
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
        int id;
        switch (rc) {
            case 0:
                id = (mode == 0) ? R.string.activation_mail_sent_text : R.string.activation_registered_text;
                break;
            case 30:
                id = R.string.activation_cancel_text;
                break;
            case 22:
            case 23:
            case 24:
            case 90:
                id = R.string.activation_communication_error_text;
                break;
            default:
                id = R.string.activation_refused_text;
                break;
        }
        // The code is passed as a format argument, so a text with a placeholder shows it; for
        // example, a refusal with code 10 formats activation_refused_text with 10.
        activity.showMessageDialog(activity.getString(id, rc));
    }
}
