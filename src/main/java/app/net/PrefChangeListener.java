/*
 * Forwards shared-preference changes to whichever owner the constructor stored, chosen by kind: 0
 * for the blocker service, 1 for the registration fragment.
 */
package app.net;

import android.content.SharedPreferences;

import app.billing.LicenseManager;
import jp.co.galsalia.PackeSave.Service.NetBlockerService;
import jp.co.galsalia.PackeSave.UI.RegistrationFragment;

public final class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final Object owner;
    public final int kind;

    public PrefChangeListener(NetBlockerService service) {
        kind = 0;
        owner = service;
    }

    public PrefChangeListener(RegistrationFragment regFragment) {
        kind = 1;
        owner = regFragment;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Any kind other than 0 is treated as the fragment.
        switch (kind) {
            case 0:
                onSharedPreferenceChanged((NetBlockerService) owner, key);
                break;
            default:
                onSharedPreferenceChanged((RegistrationFragment) owner, key);
                break;
        }
    }

    private void onSharedPreferenceChanged(NetBlockerService service, String key) {
        service.loadPreferences(key);
    }

    /**
     * Ignores the key. Any change resets the license state to 1, and the view is refreshed only if
     * the license check then passes.
     */
    private void onSharedPreferenceChanged(RegistrationFragment regFragment, String key) {
        final int cid = RegistrationFragment.DEFAULT_FLAG;
        LicenseManager.licenseState = 1;
        if (LicenseManager.isLicensed(regFragment.activity)) {
            regFragment.updateView();
        }
    }
}
