/*
 * Shows the activation screen, whose two buttons each get an ActivationSubmitListener bound to
 * this activity with mode 0 or 1. The GalsaliaApi client and both dialog helpers are public
 * members. The client is created at the end of onCreate, after the listeners are attached, and
 * stays null until then.
 */
package jp.co.galsalia.PackeSave.Activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import app.model.GalsaliaApi;
import app.ui.ActivationSubmitListener;
import app.ui.BaseBackgroundActivity;
import app.ui.DialogCancelListener;

import jp.co.galsalia.PackeSave.R;

public class ActivationActivity extends BaseBackgroundActivity {
    public GalsaliaApi activationClient;

    /**
     * Null until showProgressDialog first runs; each later call points it at a new dialog.
     */
    public ProgressDialog progressDialog = null;

    public final void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.activation_progress_text));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Cancelling the spinner goes to DialogCancelListener, which receives this activity.
        progressDialog.setOnCancelListener(new DialogCancelListener(this));
        progressDialog.show();
    }

    public final void showMessageDialog(String message) {
        // The OK button has no listener, so it only dismisses, and the dialog can also be
        // cancelled.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton("OK", null).setCancelable(true);

        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

        setContentView(R.layout.activity_activate);

        Button mailSendButton = (Button)findViewById(R.id.mail_send_button);
        // The listener class is the same for both buttons and tells them apart only by this
        // number: 0 for the mail button, 1 for the code button.
        mailSendButton.setOnClickListener(new ActivationSubmitListener(this, 0));

        Button codeSendButton = (Button)findViewById(R.id.code_send_button);
        codeSendButton.setOnClickListener(new ActivationSubmitListener(this, 1));

        activationClient = new GalsaliaApi();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {
            // The toolbar's home item closes this screen. Other items go to the superclass, and a
            // null item returns false.
            if (item.getItemId() == android.R.id.home) {
                finish();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
        return false;
    }
}
