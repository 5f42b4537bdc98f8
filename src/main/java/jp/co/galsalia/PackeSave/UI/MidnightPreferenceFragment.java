/*
 * Edits the midnight settings in the packesave_common_settings file, the same file
 * MidnightSettingFragment reads, and opens TimePreferenceDialog for time preferences instead of
 * the library's default dialog.
 */
package jp.co.galsalia.PackeSave.UI;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import jp.co.galsalia.PackeSave.R;

/**
 * Midnight setting preference
 */
public class MidnightPreferenceFragment extends BlockerBaseFragment {
	@Override
	public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
		PreferenceManager manager = getPreferenceManager();
		manager.setSharedPreferencesName("packesave_common_settings");

		// Inflate preferences
		addPreferencesFromResource(R.xml.midnight_preference);
	}

	@Override
	public void onDisplayPreferenceDialog(final Preference preference) {
		TimePreferenceDialog df = null;
		if (preference instanceof TimePreference) {
			df = new TimePreferenceDialog();
			Bundle args = new Bundle(1);
			args.putString("key", preference.getKey());
			df.setArguments(args);
		}

		if (df != null) {
			// The dialog receives the preference key in its arguments and this fragment as target.
			// It is shown under the tag the preference library uses for its own dialogs; other
			// preference types fall through to default handling.
			df.setTargetFragment(this, 0);
			// Show the dialog
			FragmentManager fragmentManager = getParentFragmentManager();
			df.show(fragmentManager, "androidx.preference.PreferenceFragment.DIALOG");
		} else {
			super.onDisplayPreferenceDialog(preference);
		}
	}

}
