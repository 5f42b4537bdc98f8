package jp.co.galsalia.PackeSave.UI;

import android.os.Bundle;

import androidx.preference.PreferenceScreen;

import jp.co.galsalia.PackeSave.R;

public class SettingPreferenceFragment extends BasePreferenceFragment {
	@Override
	public void B0(
		final Bundle savedInstanceState, final String rootKey) {
		androidx.preference.e_2 manager = W;
		// This is the store RegistrationFragment listens on, so edits here trigger its listener.
		manager.f = "common_settings";
		manager.c = null;

		// Inflate preferences
		A0(R.xml.setting_preference);

		// Root preferences
		PreferenceScreen root = W.g;
	}

	@Override
	public void a0() {
		D = true;
	}

	@Override
    public void b0() {
		D = true;
	}

}
