/*
 * Cancel handler for progress dialogs that marks the matching work as cancelled. Kind is set by
 * the constructor used and decides the target: the AsyncTask given, or the activation task held in
 * GalsaliaApi.currentTask.
 */
package app.ui;

import android.content.DialogInterface;

import app.daldelin.AsyncTask;
import app.model.GalsaliaApi;

import jp.co.galsalia.PackeSave.Activity.ActivationActivity;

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

    public DialogCancelListener(ActivationActivity target) {
        this.kind = 1;
        this.target = target;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (this.kind) {
            case 0: {
                AsyncTask inst = (AsyncTask) this.target;
                // The flag is set before disp_cancel runs, so the task already counts as cancelled
                // while that call runs.
                inst.cancelled = true;
                inst.disp_cancel();
                break;
            }
            case 1: {
                // the activation request the activity started
                if (GalsaliaApi.currentTask != null) {
                    // With no request started or still held, currentTask is null and cancelling
                    // does nothing.
                    GalsaliaApi.currentTask.cancelled = true;
                }
                break;
            }
        }
    }
}
