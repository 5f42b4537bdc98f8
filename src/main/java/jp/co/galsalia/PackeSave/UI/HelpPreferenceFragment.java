/*
 * Builds the help preference screen, writes the app's version name into the title of the
 * "version_screen" entry and sends preference clicks to a browser. When a clicked entry has no
 * intent of its own, it gets a view intent for the app home page, which is stored on the
 * preference so later clicks reuse it. Before the click goes to the base class, the code checks
 * that some activity can handle the intent, and it shows a centered toast if none can.
 */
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
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.help_preference);

        String versionName = null;
        PreferenceGroup versionScreen = getPreferenceScreen();
        if (versionScreen != null) {
            try {
                // If the package lookup fails, versionName stays null and the title is left as
                // defined in the XML.
                PackageInfo packageInfo = activityHost.getPackageManager().getPackageInfo(activityHost.getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (versionName != null) {
                Preference ps = versionScreen.findPreference("version_screen");
                if (ps != null) {
                    ps.setTitle(getString(R.string.app_version, versionName));
                }
            }
        }
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        final Intent webIntent;
        Intent intent = preference.getIntent();
        if (intent == null) {
            final String uriString = "https://app-home.example/";
            Uri uri = Uri.parse(uriString);
            webIntent = new Intent(Intent.ACTION_VIEW,uri);
            preference.setIntent(webIntent);
        } else {
            webIntent = intent;
        }

        // An empty result from queryIntentActivities means no installed activity can open the
        // page.
        boolean result = activityHost.getPackageManager().queryIntentActivities(webIntent, 0).size() > 0;
        if (!result) {
            Toast toast = Toast.makeText(activityHost, R.string.no_browser_found_toast, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            // Returning true marks the click as handled, so the base class never tries to start
            // the intent.
            return true;
        }

        // The base class handles the click using the intent attached to the preference above.
        return super.onPreferenceTreeClick(preference);
    }
}
