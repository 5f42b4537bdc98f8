/*
 * Builds the settings screen from the setting_preference XML resource and stores its values in the
 * shared preferences file named "common_settings" rather than the default one. The file name is
 * set before inflation, so the inflated preferences read and write that file.
 */
package jp.co.galsalia.PackeSave.UI;

import android.os.Bundle;

import androidx.preference.PreferenceManager;

import jp.co.galsalia.PackeSave.R;

public class SettingPreferenceFragment extends BlockerBaseFragment {
	@Override
	public void onCreatePreferences(
		final Bundle savedInstanceState, final String rootKey) {
		PreferenceManager manager = getPreferenceManager();
		manager.setSharedPreferencesName("common_settings");

		// Inflate preferences
		addPreferencesFromResource(R.xml.setting_preference);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
    public void onResume() {
		super.onResume();
	}

}
