/*
 * Maps taps in the main menu list to screens, keyed by the item id, which is compared with
 * drawable resource ids; items in the ic_menu_other group are also keyed by position. Every
 * fragment is reopened with the arguments 0, true and null. Ids that match none of the three
 * drawables are ignored.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import jp.co.galsalia.PackeSave.Activity.ImportExportSettingActivity;
import jp.co.galsalia.PackeSave.Activity.MainActivityInternal;
import jp.co.galsalia.PackeSave.R;
import jp.co.galsalia.PackeSave.UI.CountryFilterSettingsFragment;
import jp.co.galsalia.PackeSave.UI.FilterSettingsFragment;
import jp.co.galsalia.PackeSave.UI.HelpPreferenceFragment;
import jp.co.galsalia.PackeSave.UI.RegistrationFragment;
import jp.co.galsalia.PackeSave.UI.SettingPreferenceFragment;

/**
 * 処理 click listener.
 * タイプ: android.widget.AdapterView.OnItemClickListener
 */
public final class MainMenuItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    public final MainActivityInternal activity;

    public MainMenuItemClickListener(MainActivityInternal activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long itemId) {

        if (itemId == R.drawable.ic_menu_other) {
            // Positions 0 to 2 open the settings, filter and country-filter screens; position 3
            // and anything beyond it launch the import/export activity through activityLauncher.
            if (position == 0) {
                activity.reopenFragments(SettingPreferenceFragment.class, 0, true, null);
            } else if (position == 1) {
                activity.reopenFragments(FilterSettingsFragment.class, 0, true, null);
            } else if (position == 2) {
                activity.reopenFragments(CountryFilterSettingsFragment.class, 0, true, null);
            } else {
                Intent importexport = new Intent(activity, ImportExportSettingActivity.class);
                activity.activityLauncher.launch(importexport, null);
            }
        } else if (itemId == R.drawable.ic_menu_register) {
            activity.reopenFragments(RegistrationFragment.class, 0, true, null);
        } else if (itemId == R.drawable.ic_menu_help) {
            activity.reopenFragments(HelpPreferenceFragment.class, 0, true, null);
        }
    }

}
