package jp.co.galsalia.PackeSave.UI;

import android.content.DialogInterface;

/**
 * Mode 0 records the chosen option; mode 1 acts on it; mode 2 and any other mode start blocking.
 */
public final class StatusDialogClickListener implements DialogInterface.OnClickListener {
    public final StatusFragment fragment;
    public final int mode;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                fragment.selectedOption = which;
                break;
            case 1:
                int selection = fragment.selectedOption;
                // Option 0 starts a 600 countdown, option 1 a 300 countdown, option 3 stops blocking;
                // option 2 or any other value does nothing.
                if (selection != 0) {
                    if (selection != 1) {
                        if (selection == 3) {
                            fragment.host.stopBlocking();
                        }
                    } else {
                        fragment.host.startCountdown(300);
                    }
                } else {
                    fragment.host.startCountdown(600);
                }
                break;
            case 2:
                fragment.host.startBlocking();
                break;
            default:
                fragment.host.startBlocking();
                break;
        }
    }

    public StatusDialogClickListener(StatusFragment instance, int argMode) {
        this.mode = argMode;
        this.fragment = instance;
    }
}
