/*
 * Decides once per process whether the device supports telephony and keeps the answer in static
 * fields. The system feature flag is tried first, then the SIM state. A positive answer is also
 * saved to shared preferences, and a saved key makes later processes report true without probing.
 * A negative answer is not saved, so each new process probes again.
 */
package app.daldelin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

public class TelephonyCheck {
    private static final String PACKESAVE_PREFS_NAME = "common_settings";
    private static final String PACKESAVE_PREF_KEY_SUPPORT_TELEPHONY = "SUPPORT_TELEPHONY";

    public static boolean telephonySupported;

    public static boolean telephonyChecked;

    public static void checkTelephony(Context context) {

        // Later calls return the cached result; the flags are plain statics with no locking.
        if (telephonyChecked) return;
        final SharedPreferences preferences = context.getSharedPreferences(PACKESAVE_PREFS_NAME, Context.MODE_PRIVATE);
        // Only the key's presence is checked; nothing but true is ever written to it.
        if (preferences.contains(PACKESAVE_PREF_KEY_SUPPORT_TELEPHONY)){
            telephonyChecked = true;
            telephonySupported = true;
            return;
        }
        telephonySupported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        if (!telephonySupported) {
            // without the feature flag, fall back to the SIM state
            TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tel != null) {
                // SIM_STATE_ABSENT also counts, so a device with no SIM inserted passes; states
                // not listed leave the result false.
                switch (tel.getSimState()) {
                    case TelephonyManager.SIM_STATE_READY:
                    case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                    case TelephonyManager.SIM_STATE_ABSENT:
                    case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                    case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                        telephonySupported = true;
                        break;
                }
            }
        }
        if (telephonySupported){
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(PACKESAVE_PREF_KEY_SUPPORT_TELEPHONY, true);
            editor.apply();
        }
        telephonyChecked = true;
    }
}
