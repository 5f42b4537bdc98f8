package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import jp.co.galsalia.PackeSave.Widget.WidgetSupportActivity;

/**
 * OK of a confirmation. (WidgetSupportActivity, Intent): launches the VPN consent intent, whose
 * result ActivityResultHandler answers.
 */
public final class ImportExportDialogListener implements DialogInterface.OnClickListener {
    public final Object target;
    public final Object arg;

    public ImportExportDialogListener(WidgetSupportActivity wsa, Intent vpnIntent) {
        this.target = wsa;
        this.arg = vpnIntent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (target instanceof WidgetSupportActivity) {
            ((WidgetSupportActivity) target).resultLauncher.launch((Intent) arg);
        }
    }
}
