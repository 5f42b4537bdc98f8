package jp.co.galsalia.PackeSave.UI;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import jp.co.galsalia.PackeSave.R;

public class HelpPreferenceFragment extends BlockerBaseFragment {
    @Override
    public void B0(Bundle savedInstanceState, String rootKey) {
        A0(R.xml.help_preference);

        String versionName = null;
        PreferenceGroup versionScreen = W.g;
        if (versionScreen != null) {
            try {
                PackageInfo packageInfo = activityHost.getPackageManager().getPackageInfo(activityHost.getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (versionName != null) {
                Preference ps = versionScreen.M("version_screen");
                if (ps != null) {
                    ps.J(L(R.string.app_version, versionName));
                }
            }
        }
    }
    @Override
    public void a0() {
        D=true;
    }

    @Override
    public void b0() {
        D=true;
    }

    @Override
    public boolean e(Preference preference) {
        final Intent webIntent;
        Intent intent = preference.m;
        if (intent == null) {
            // Preferences without their own intent open the app home page.
            final String uriString = "https://app-home.example/";
            Uri uri = Uri.parse(uriString);
            webIntent = new Intent(Intent.ACTION_VIEW,uri);
        } else {
            webIntent = intent;
        }

        // If no activity can handle the intent, a centred toast is shown and true is returned
        // without calling super.
        boolean result = activityHost.getPackageManager().queryIntentActivities(webIntent, 0).size() > 0;
        if (!result) {
            Toast toast = Toast.makeText(activityHost, R.string.no_browser_found_toast, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return true;
        }

        return super.e(preference);
    }
}
