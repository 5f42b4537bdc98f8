/*
 * Carries out the action a dialog's OK button confirms, using the object in target and the
 * argument in value; kind, fixed by the constructor, selects the case in onClick. Kind 0 imports
 * settings from a chosen document and then either finishes the activity with a restart request or
 * shows an error dialog. Kind 1 launches an intent through the activity's result launcher. Kinds 2
 * and 3 delete a named custom country list or user rule, save the change and rebuild the list on
 * screen.
 */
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
import java.util.ArrayList;

import jp.co.galsalia.PackeSave.Activity.ImportExportSettingActivity;
import jp.co.galsalia.PackeSave.CountryCidrFilter;
import jp.co.galsalia.PackeSave.CustomCidrStore;
import jp.co.galsalia.PackeSave.PassList;
import jp.co.galsalia.PackeSave.PassRuleMap;
import jp.co.galsalia.PackeSave.R;
import jp.co.galsalia.PackeSave.UI.CountryFilterSettingsFragment;
import jp.co.galsalia.PackeSave.UI.FilterSettingsFragment;
import jp.co.galsalia.PackeSave.Widget.WidgetSupportActivity;

/**
 * OK button of a confirmation dialog. Each constructor fixes kind, which chooses the action.
 */
public final class ImportExportDialogListener implements DialogInterface.OnClickListener {
    public final Object target;
    public final Object value;
    public final int kind;

    /**
     * Kind 0: value is the document Uri the user picked for import.
     */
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

    /** Deletes the country list of this name. */
    public ImportExportDialogListener(CountryFilterSettingsFragment.CountryListAdapter target, String value) {
        this.kind = 2;
        this.target = target;
        this.value = value;
    }

    /** Deletes the user rule of this name with its pass-list entries. */
    public ImportExportDialogListener(FilterSettingsFragment.FilterListAdapter target, String value) {
        this.kind = 3;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: {
                // imports the settings from the chosen file
                ImportExportSettingActivity inst = (ImportExportSettingActivity) this.target;
                // success stays false unless a stream opened and importSettings returned true. A
                // null stream, an IOException or RuntimeException while opening or reading, or a
                // false result all lead to the error dialog.
                boolean success = false;
                // try-with-resources closes the stream however the import ends, including when
                // importSettings throws.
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
                    // The error dialog cannot be cancelled, so the user must press OK, whose
                    // shared listener only lets it close.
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
            case 2: {
                CountryFilterSettingsFragment.CountryListAdapter inst = (CountryFilterSettingsFragment.CountryListAdapter) this.target;
                String name = (String) this.value;
                // The name is dropped from the map loadCustomLists returns, its ITEM_ entry is
                // overwritten with an empty list, and CUSTOM_CIDR_LIST is rewritten from the keys
                // of customLists.
                CustomCidrStore.loadCustomLists().remove(name);
                CountryCidrFilter.saveStringList(CustomCidrStore.prefs, "ITEM_" + name, new ArrayList<String>());
                CountryCidrFilter.saveStringList(CustomCidrStore.prefs, "CUSTOM_CIDR_LIST", new ArrayList<>(CustomCidrStore.customLists.keySet()));
                // Cached country data for the name is cleared and the filter reloads its custom
                // lists before the screen is rebuilt, so the list shown follows the saved state.
                PassRuleMap.PassRule.clearCountryCache(name);
                CountryCidrFilter.reloadCustomLists();
                inst.fragment.populateList();
                break;
            }
            case 3: {
                FilterSettingsFragment.FilterListAdapter inst = (FilterSettingsFragment.FilterListAdapter) this.target;
                // The registry is saved right after the removal; the pass list is then saved and
                // its listeners told before the filter screen reloads.
                PassList.patternRegistry.remove((String) this.value);
                PassList.patternRegistry.save();
                PassList passList = inst.fragment.getPassList();
                passList.savePassList();
                passList.notifyListeners();
                inst.fragment.reloadFilters();
                break;
            }
        }
    }
}
