package app.ui;

import android.content.DialogInterface;

import app.model.GalsaliaApi;

import jp.co.galsalia.PackeSave.Activity.ActivationActivity;

/**
 * Cancelling a progress dialog cancels its task; the task then reports onCancelled instead of
 * its result.
 */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final Object target;

    public DialogCancelListener(final ActivationActivity activity) {
        target = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (target instanceof ActivationActivity) {
            if (GalsaliaApi.currentTask != null) {
                GalsaliaApi.currentTask.cancelled = true;
            }
        }
    }
}
