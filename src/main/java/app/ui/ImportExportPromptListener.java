/*
 * Click handler for the export and import buttons. Kind 0 opens the create-document picker with a
 * suggested file name, and any other kind opens the open-document picker; the activity's launchers
 * receive the chosen document.
 */
package app.ui;

import android.view.View;

import jp.co.galsalia.PackeSave.Activity.ImportExportSettingActivity;

/**
 * Export (kind 0) and import (kind 1) buttons: each opens the document picker.
 */
public final class ImportExportPromptListener implements View.OnClickListener {
    public final ImportExportSettingActivity activity;
    public final int kind;

    public ImportExportPromptListener(ImportExportSettingActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View v) {
        if (this.kind == 0) {
            this.activity.createDocumentLauncher.launch("PackeSave_setting.dat");
        } else {
            this.activity.openDocumentLauncher.launch(new String[]{"*/*"});
        }
    }
}
