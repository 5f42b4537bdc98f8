/*
 * Dialog click handler that shows a long, centred toast with the cancel_import text; onClick does
 * not read kind, so every instance acts the same.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

import jp.co.galsalia.PackeSave.Activity.ImportExportSettingActivity;
import jp.co.galsalia.PackeSave.R;

/**
 * Cancel button of the import confirmation: nothing is read, the user is told so.
 */
public final class ImportExportActionListener implements DialogInterface.OnClickListener {
    public final ImportExportSettingActivity activity;
    public final int kind;

    public ImportExportActionListener(ImportExportSettingActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Toast toast = Toast.makeText(this.activity, R.string.cancel_import, Toast.LENGTH_LONG);
        // Gravity CENTER with zero offsets places the toast in the middle of the screen.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
