/*
 * Checks the preference screens: settings and help, which are opened from the drawer, and the
 * midnight block, which is opened from the home page. Each test first opens the main screen with
 * the service bound, then taps preferences by key. It then checks what reaches storage, the
 * service, notifications, alarms, toasts and started intents. The midnight test puts the
 * instrumentation into touch mode, and an @After step turns it off again for the tests that
 * follow.
 */
package jp.co.galsalia.PackeSave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import jp.co.galsalia.PackeSave.Service.VpnSessionManager;
import jp.co.galsalia.PackeSave.UI.HelpPreferenceFragment;
import jp.co.galsalia.PackeSave.UI.MidnightPreferenceFragment;
import jp.co.galsalia.PackeSave.UI.MidnightSettingFragment;
import jp.co.galsalia.PackeSave.UI.SettingPreferenceFragment;
import jp.co.galsalia.PackeSave.UI.TimePreferenceDialog;
import stubs.TunDevice;

/** The preference screens (issue 9): settings and help from the drawer, midnight from the home page. */
@RunWith(AppTestRunner.class)
@Config(shadows = {TunDevice.Builder.class, TunDevice.Fd.class, TunDevice.Protect.class})
public class PreferenceScreensTest extends LogStatsScreens {

    @After
    public void leaveTouchMode() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    /** Taps the drawer row whose item id is the given icon. */
    void drawer(int icon) {
        // Drawer rows use their icon resource ids as item ids, so a row is found by icon, not by
        // position; the click passes no view.
        ListView rows = activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (rows.getAdapter().getItemId(i) == icon) {
                rows.performItemClick(null, i, icon);
                idle();
                return;
            }
        }
        throw new AssertionError("no drawer row");
    }

    // Returns the preference so a caller can read its summary later; a key that is not on the
    // screen gives a null pointer here.
    Preference tap(PreferenceFragmentCompat screen, String key) {
        Preference p = screen.findPreference(key);
        p.performClick();
        idle();
        return p;
    }

    @Test
    public void settingsSwitchesAreStoredAndReadByTheService() {
        openMainScreen();
        drawer(R.drawable.ic_menu_other);
        SettingPreferenceFragment settings = fragment(R.id.setting_preference_page);
        assertFalse(settings.isHidden());
        // Starting at screen off is off before the tap, so the later assertion shows that the tap
        // turned it on.
        assertFalse(VpnSessionManager.shouldStartOnScreenOff(app));
        tap(settings, "_start_packesave_at_screen_off");
        tap(settings, "_vpn_disconnect_notification");
        assertTrue(app.getSharedPreferences("common_settings", Context.MODE_PRIVATE)
                .getBoolean("_vpn_disconnect_notification", false));
        assertTrue(VpnSessionManager.shouldStartOnScreenOff(app));
        // With the disconnect notification stored as on, asking the service's controller to show
        // it posts notification 10001.
        service.get().controller.showVpnNotification();
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(10001));
    }

    @Test
    public void midnightTimesAreStoredShownAndScheduled() {
        openMainScreen();
        MidnightSettingFragment home = fragment(R.id.home_midnight);
        click(home, R.id.midnight_setting_button);
        MidnightPreferenceFragment midnight = fragment(R.id.midnight_preference_page);
        assertFalse(midnight.isHidden());
        // Turns on the midnight block before the start time is set.
        tap(midnight, "_block_midnight");

        // a finger sets the clock: the screen is in touch mode, so no header field keeps the focus
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Preference start = tap(midnight, "_midnight_start");
        // The preference library adds its dialog fragment under this tag, which is how the open
        // time dialog is found.
        TimePreferenceDialog time = (TimePreferenceDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        time.timePicker.setCurrentHour(23);
        time.timePicker.setCurrentMinute(30);
        ((AlertDialog) time.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // 23:30 is shown as "23:30" and stored as hour times 100 plus minutes, 2330; the running
        // service sees the same value and schedules an alarm.
        assertEquals("23:30", start.getSummary().toString());
        assertEquals(2330, app.getSharedPreferences("packesave_common_settings", Context.MODE_PRIVATE)
                .getInt("_midnight_start", 0));
        assertEquals(2330, service.get().midnightStart);
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());

        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        // Back on the home page the range shows the new start, with 03:00 as the end, which this
        // test never set.
        assertEquals("23:30 - 03:00",
                ((TextView) home.requireView().findViewById(R.id.midnight_range_text)).getText().toString());
    }

    @Test
    public void helpShowsTheVersionAndOpensLinksOnlyWithABrowser() {
        openMainScreen();
        drawer(R.drawable.ic_menu_help);
        HelpPreferenceFragment help = fragment(R.id.help_preference_page);
        assertFalse(help.isHidden());
        // The version title is the app_version string formatted with "1.0".
        assertEquals(app.getString(R.string.app_version, "1.0"),
                help.findPreference("version_screen").getTitle().toString());

        // With no activity that can view https links, tapping a link shows a toast and starts
        // nothing.
        tap(help, "help_usage");
        assertEquals(app.getString(R.string.no_browser_found_toast), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        // The filter needs ACTION_VIEW, the default category and the https scheme so that the link
        // intent resolves to this fake browser.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        tap(help, "help_usage");
        // Once a browser exists, the same tap starts an intent for the usage page.
        assertEquals("https://app-home.example/usage/", shadowOf(app).getNextStartedActivity().getDataString());
        // the version item has no link of its own: it opens the app's home page
        tap(help, "version_screen");
        assertEquals("https://app-home.example/", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
