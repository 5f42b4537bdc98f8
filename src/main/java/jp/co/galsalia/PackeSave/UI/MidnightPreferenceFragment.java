package jp.co.galsalia.PackeSave.UI;

import android.os.Bundle;

import androidx.preference.Preference;

import jp.co.galsalia.PackeSave.R;

/**
 * Midnight setting preference
 */
public class MidnightPreferenceFragment extends BasePreferenceFragment {
	@Override
	public void B0(final Bundle savedInstanceState, final String rootKey) {
		androidx.preference.e_2 manager = W;
		// This is the same store name MidnightSettingFragment reads the midnight range from.
		manager.f = "packesave_common_settings";
		manager.c = null;

		// Inflate preferences
		A0(R.xml.midnight_preference);
	}

	@Override
	public void b(final Preference preference) {
		TimePreferenceDialog df = null;
		// Only TimePreference gets the custom dialog, with its key passed under "key"; every other
		// preference goes to the superclass.
		if (preference instanceof TimePreference) {
			df = new TimePreferenceDialog();
			Bundle args = new Bundle(1);
			args.putString("key", preference.l);
			df.t0(args);
		}

		if (df != null) {
			df.y0(this, 0);
			// Show the dialog
			androidx.fragment.app.e0_2 fragmentManager = A();
			df.i0 = false;
			df.j0 = true;
			androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(fragmentManager);
			transaction.h(0, df, "androidx.preference.PreferenceFragment.DIALOG", 1);
			transaction.e();
		} else {
			super.b(preference);
		}
	}

}
