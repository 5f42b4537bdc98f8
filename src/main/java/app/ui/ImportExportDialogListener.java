package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.io.InputStream;

import jp.co.galsalia.PackeSave.Activity.ImportExportSettingActivity;
import jp.co.galsalia.PackeSave.R;
import jp.co.galsalia.PackeSave.Widget.WidgetSupportActivity;

/**
 * OK button of a confirmation dialog. Each constructor fixes kind, which chooses the action.
 */
public final class ImportExportDialogListener implements DialogInterface.OnClickListener {
    public final Object target;
    public final Object value;
    public final int kind;

    public ImportExportDialogListener(ImportExportSettingActivity target, Uri value) {
        this.kind = 0;
        this.target = target;
        this.value = value;
    }

    /** Launches the VPN consent intent, whose result ActivityResultHandler answers. */
    public ImportExportDialogListener(WidgetSupportActivity target, Intent value) {
        this.kind = 1;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: {
                // imports the settings from the chosen file
                ImportExportSettingActivity inst = (ImportExportSettingActivity) this.target;
                boolean success = false;
                try (InputStream is = inst.getContentResolver().openInputStream((Uri) this.value)) {
                    success = is != null && inst.importSettings(is);
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
                if (success) {
                    Toast toast = Toast.makeText(inst, R.string.ok_import, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    // The main screen restarts to load the imported settings.
                    inst.setResult(Activity.RESULT_OK, new Intent().putExtra("RESTART", true));
                    inst.finish();
                } else {
                    new AlertDialog.Builder(inst).setMessage(R.string.error_import).setCancelable(false)
                            .setPositiveButton(R.string.ok_button_text, NoOpDialogListener.importSettingsDismiss)
                            .create().show();
                }
                break;
            }
            case 1: {
                WidgetSupportActivity inst = (WidgetSupportActivity) this.target;
                inst.resultLauncher.launch((Intent) this.value);
                break;
            }
        }
    }
}
