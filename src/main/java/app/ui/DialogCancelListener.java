package app.ui;

import android.content.DialogInterface;

import app.daldelin.AsyncTask;

/**
 * Cancel of a progress dialog: stops the work the dialog stands for.
 */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final Object target;
    public final int kind;

    public DialogCancelListener(AsyncTask target) {
        this.kind = 0;
        this.target = target;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (this.kind) {
            case 0: {
                AsyncTask inst = (AsyncTask) this.target;
                inst.cancelled = true;
                break;
            }
        }
    }
}
