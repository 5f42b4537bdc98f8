package listener;

import android.content.DialogInterface;

import jp.co.galsalia.PackeSave.Widget.WidgetSupportActivity;

/**
 * Cancel (back key, outside touch) of WidgetSupportActivity's dialogs. Kind 2, the VPN consent
 * prompt, answers -3 (consent re-checked, nothing started); the others answer -1.
 */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final WidgetSupportActivity activity;
    public final int kind;

    public DialogCancelListener(WidgetSupportActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.finishWithResponse(2 == kind ? -3 : -1);
    }
}
