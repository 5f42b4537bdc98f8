/*
 * Dialog button listener that ends an add session without changes: for either kind, onClick calls
 * onFinish on the callback, which must be a RegistrationPromptListener.
 */
package jp.co.galsalia.PackeSave.UI;

import android.content.DialogInterface;

import jp.co.galsalia.PackeSave.UI.PassListAdapter.RegistrationPromptListener;

public final class CancelClickListener implements DialogInterface.OnClickListener {

    public final PassListAdapter.ResultCallback listener;
    public final int kind;

    public CancelClickListener(PassListAdapter.ResultCallback listener, int kind) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Kind does not change behavior. It only marks which dialog installed the listener: 0 for
        // the selection dialog, 1 for the confirm dialog.
        switch (kind)
        {
            case 0:
            ((RegistrationPromptListener) listener).onFinish();
            break;

            default:
            ((RegistrationPromptListener) listener).onFinish();
            break;
        }
    }

}
