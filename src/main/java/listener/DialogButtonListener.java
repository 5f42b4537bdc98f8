package listener;

import android.content.DialogInterface;

import jp.co.galsalia.PackeSave.Widget.WidgetSupportActivity;

/**
 * Buttons of WidgetSupportActivity's dialogs. Start dialog: 0 yes (response 1), 1 no, 2 menu (20).
 * Stop dialog: 3 records the chosen option, 4 OK answers it (0 pause 600 s = 12, 1 pause 300 s =
 * 11, 3 stop = 10), 5 cancel, 6 menu (20). No and cancel answer -1, which nothing acts on.
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final WidgetSupportActivity activity;
    public final int mode;

    public DialogButtonListener(WidgetSupportActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                activity.finishWithResponse(1);
                break;
            case 2:
            case 6:
                activity.finishWithResponse(20);
                break;
            case 3:
                activity.pendingCmd = which;
                break;
            case 4:
                int selection = activity.pendingCmd;
                activity.finishWithResponse(selection == 0 ? 12 : selection == 1 ? 11 : selection == 3 ? 10 : -1);
                break;
            default:
                activity.finishWithResponse(-1);
                break;
        }
    }
}
