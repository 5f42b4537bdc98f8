/*
 * Cancel listener for the add dialogs: leaving a dialog by back or an outside touch calls
 * onFinish, so the add button is re-enabled and the busy flag clears.
 */
package jp.co.galsalia.PackeSave.UI;

import android.content.DialogInterface;

import jp.co.galsalia.PackeSave.UI.PassListAdapter.RegistrationPromptListener;

public final class CancelListener implements DialogInterface.OnCancelListener {

    public final PassListAdapter.ResultCallback target;
    public final int kind;

    public CancelListener(PassListAdapter.ResultCallback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        // Either branch calls onFinish; the callback must be a RegistrationPromptListener or the
        // cast fails.
        switch(kind)
        {
            case 0:
            ((RegistrationPromptListener) target).onFinish();
            break;

            default:
            ((RegistrationPromptListener) target).onFinish();
            break;
        }
    }

}
