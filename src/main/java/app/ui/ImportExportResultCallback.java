/*
 * Handles the Uri returned for a settings export (kind 0) or a settings import (any other kind).
 * Export writes the settings at once to a stream opened on the Uri, then reports the outcome with
 * a centred toast or an error dialog. Import only asks for confirmation, keeping the Uri in the OK
 * listener, so no data is read here. A null result counts as cancellation and shows a cancel toast
 * in both branches.
 */
package app.ui;

import android.net.Uri;

import java.io.OutputStream;

import jp.co.galsalia.PackeSave.Activity.ImportExportSettingActivity;
import jp.co.galsalia.PackeSave.R;

/**
 * Export / Import 先の Uri を受け取る activity result callback.
 */
public final class ImportExportResultCallback implements androidx.activity.result.ActivityResultCallback {
    /**
     * 0 selects export; every other value is treated as import.
     */
    public final int kind;
    public final ImportExportSettingActivity activity;

    public ImportExportResultCallback(ImportExportSettingActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object resultObj) {
        switch (this.kind) {
            case 0: {
                Uri result = (Uri) resultObj;
                if (result != null) {
                    try {
                        // If the provider cannot open the Uri, FileNotFoundException skips the
                        // success toast and shows the error dialog.
                        OutputStream os = activity.getContentResolver().openOutputStream(result);
                        // exportSettings receives the stream and reports failure by returning
                        // false, which shows a non-cancelable error dialog in place of the success
                        // toast.
                        boolean success = activity.exportSettings(os);

                        if (!success) {
                            // エラー
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                            builder.setMessage(R.string.error_export);
                            // Not cancelable, so the user must dismiss the export error with OK.
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.ok_button_text, NoOpDialogListener.importSettingsDismiss);

                            androidx.appcompat.app.AlertDialog dialog = builder.create();
                            dialog.show();

                        } else {

                            android.widget.Toast toast = android.widget.Toast.makeText(activity,
                                    R.string.ok_export, android.widget.Toast.LENGTH_LONG);
                            toast.setGravity(android.view.Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                    catch (java.io.FileNotFoundException e) {
                        e.printStackTrace();
                        // Unlike the dialog for a false return, this one keeps the builder's
                        // default cancelable setting.
                        new androidx.appcompat.app.AlertDialog.Builder(activity).setMessage(R.string.error_export)
                                .setPositiveButton(R.string.ok_button_text, NoOpDialogListener.importSettingsDismiss).show();

                    }
                } else {
                    // Export and import each have their own cancel text, but both toasts are long
                    // and centred, like the success toast.
                    android.widget.Toast toast = android.widget.Toast.makeText(activity,
                            R.string.cancel_export, android.widget.Toast.LENGTH_LONG);
                    toast.setGravity(android.view.Gravity.CENTER, 0, 0);
                    toast.show();
                }

                break;
            }
            default: {
                Uri result = (Uri) resultObj;
                if (result != null) {

                    // Importする確認するためのダイアログを表示
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                    // Asks for confirmation first: OK passes the Uri to
                    // ImportExportDialogListener, and Cancel goes to ImportExportActionListener
                    // with code 0.
                    builder.setMessage(R.string.notify_import);
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.ok_button_text, new ImportExportDialogListener(activity, result));
                    builder.setNegativeButton(R.string.cancel_button_text, new ImportExportActionListener(activity, 0));

                    androidx.appcompat.app.AlertDialog dialog = builder.create();
                    dialog.show();

                } else {
                    android.widget.Toast toast = android.widget.Toast.makeText(activity,
                            R.string.cancel_import, android.widget.Toast.LENGTH_LONG);
                    toast.setGravity(android.view.Gravity.CENTER, 0, 0);
                    toast.show();
                }

                break;
            }
        }
    }

}
