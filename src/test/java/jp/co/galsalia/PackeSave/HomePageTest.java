/*
 * Drives the main screen's home page with the real NetBlockerService bound, using shadows for the
 * tunnel device and for connection owners. Setup installs a mail app and a browser, puts the mail
 * app on the pass list, turns off mobile-data passing with the screen on, sets a 23:30 to 06:00
 * midnight block, creates the service and routes the activity's bind to the service's own binder
 * before the activity starts. The tests cover the status button's cycle through the service
 * states, the pass strips, the blocked-apps strip, the midnight text, the easy country filter and
 * a device without telephony. close stops blocking when the service is left running, then destroys
 * the service.
 */
package jp.co.galsalia.PackeSave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import app.daldelin.BlockLogStore;
import app.daldelin.TelephonyCheck;
import jp.co.galsalia.PackeSave.Activity.MainActivityInternal;
import jp.co.galsalia.PackeSave.Service.NetBlockerService;
import jp.co.galsalia.PackeSave.UI.AppListFragment;
import jp.co.galsalia.PackeSave.UI.ClickGuard;
import jp.co.galsalia.PackeSave.UI.EasyCountryFilterFragment;
import jp.co.galsalia.PackeSave.UI.HorizontalListView;
import jp.co.galsalia.PackeSave.UI.LogFragment;
import jp.co.galsalia.PackeSave.UI.MidnightPreferenceFragment;
import stubs.ConnectionOwners;
import stubs.TunDevice;

/** The home page of the main screen as a user reaches it (issue 6), with the real service bound. */
@RunWith(AppTestRunner.class)
@Config(shadows = {TunDevice.Builder.class, TunDevice.Fd.class, TunDevice.Protect.class,
        ConnectionOwners.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured as drawn
public class HomePageTest extends CoreTestSupport {
    // Uids of the two installed apps, also used as items and values in the strip and log checks.
    static final int MAIL = 10123, BROWSER = 10124;
    ServiceController<NetBlockerService> service;
    MainActivityInternal activity;

    @Before
    public void openMainScreen() {
        // 999 is neither 2 nor 10, so close will not call setPolicy unless the test changes the
        // service's state.
        NetBlockerService.serviceState = 999;
        // A static flag, so it is reset before each test.
        ClickGuard.locked = false;
        ShadowVpnService.setPrepareResult(new Intent()); // no VPN consent yet
        install("com.example.mail", MAIL, "Mail", true);
        install("com.example.browser", BROWSER, "Browser", true);
        // the mail app is on the screen-off list; mobile data with the screen on is not passed
        passListOf("com.example.mail", MAIL);
        // Mobile-data passing with the screen on is turned off and the midnight block is set from
        // 23:30 to 06:00, as the comment above describes.
        settings().edit().putBoolean("_pass_3g_screenon_switch", false)
                .putBoolean("_block_midnight", true).putInt("_midnight_start", 2330)
                .putInt("_midnight_end", 600).commit();
        service = Robolectric.buildService(NetBlockerService.class).create();
        // Android calls no onServiceDisconnected on an unbind; Robolectric does unless told
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // A bindService call for NetBlockerService gets the created service's binder, so the
        // screen drives the same service object the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NetBlockerService.class), service.get().onBind(null));
        // setup() takes the activity through create, start and resume, so its fragments exist
        // before the first idle.
        ActivityController<MainActivityInternal> screen =
                Robolectric.buildActivity(MainActivityInternal.class).setup();
        activity = screen.get();
        idle();
    }

    @After
    public void close() throws Exception {
        if (NetBlockerService.serviceState == 2 || NetBlockerService.serviceState == 10) {
            service.get().binder.setPolicy(101, 0);
        }
        service.destroy();
    }

    SharedPreferences settings() {
        return app.getSharedPreferences("packesave_common_settings", Context.MODE_PRIVATE);
    }

    void idle() {
        // Moves the main looper's clock 20 ms ahead and runs the tasks that fall due, which also
        // sends delayed UI updates through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times, 25 ms apart, which is about five seconds, and idles the looper
        // each time so results posted to the main thread run.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }

    /** A finger's tap on an icon strip. */
    void tap(View strip) {
        // Events carry the current uptime, so their times match the looper clock that idle moves
        // on.
        long t = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void answer(int which, int button) {
        AlertDialog dialog = dialog();
        // A which of -1 skips the list and only presses the button, as is done for plain yes/no
        // dialogs.
        if (which >= 0) {
            dialog.getListView().performItemClick(null, which, which);
        }
        dialog.getButton(button).performClick();
        idle();
    }

    HorizontalListView strip(int fragmentId) {
        return fragment(fragmentId).getView().findViewById(R.id.view_pager);
    }

    Fragment fragment(int id) {
        return activity.getSupportFragmentManager().findFragmentById(id);
    }

    boolean shown(Class<?> cls) {
        // True when any fragment of the class is added and not hidden.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f) && !f.isHidden()) {
                return true;
            }
        }
        return false;
    }

    void status(int text, int icon) throws InterruptedException {
        TextView shown = view(R.id.statusButtonText);
        // startsWith allows a note appended to the status text; the icon is compared by the
        // drawable resource it was created from.
        await(() -> shown.getText().toString().startsWith(app.getString(text)));
        ImageView image = view(R.id.imageView1);
        assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void statusButtonFollowsTheServiceAndReachesIt() throws Exception {
        // the midnight window (23:30 - 06:00) would show its own status when the clock is in it
        settings().edit().putBoolean("_block_midnight", false).commit();
        status(R.string.status_not_prepared, R.drawable.ic_van_non_perm);
        // not prepared: the VPN test, then the system's consent screen
        click(R.id.statusButton);
        // Confirms the VPN test dialog, which leads to the system consent intent.
        answer(-1, AlertDialog.BUTTON_POSITIVE);
        Intent consent = shadowOf(activity).getNextStartedActivity();
        // From here prepare reports consent as given, so the returned RESULT_OK lets the service
        // start.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        status(R.string.status_running_3g_screen_on, R.drawable.ic_operation);
        idle();
        // unlicensed, a note is added: the text and the button behind it hold all its lines
        TextView text = view(R.id.statusButtonText);
        // The view is as tall as its text layout, so no line of the added note is clipped.
        assertEquals(text.getLayout().getHeight(), text.getHeight());
        assertTrue(view(R.id.statusButton).getHeight() >= ((View) text.getParent()).getHeight());
        // running: pause for 10 minutes
        click(R.id.statusButton);
        // Item 0 of the running-state dialog pauses blocking.
        answer(0, AlertDialog.BUTTON_POSITIVE);
        status(R.string.status_suspending, R.drawable.ic_temp_dis);
        // suspended: "start blocking?" yes
        click(R.id.statusButton);
        answer(-1, AlertDialog.BUTTON_POSITIVE);
        status(R.string.status_running_3g_screen_on, R.drawable.ic_operation);
        // running: stop
        click(R.id.statusButton);
        // Item 3 of the running-state dialog stops the service.
        answer(3, AlertDialog.BUTTON_POSITIVE);
        status(R.string.status_stopped, R.drawable.ic_stop);
    }

    @Test
    public void passStripsShowTheirPresetsAndOpenTheirEditors() {
        // The one saved pass entry shows on the screen-off strip only; the screen-on strip is
        // empty and does not show the unlimited note.
        assertEquals(1, strip(R.id.application_pass_screen_off).getAdapter().getCount());
        assertEquals(0, strip(R.id.application_pass_screen_on).getAdapter().getCount());
        View on = fragment(R.id.application_pass_screen_on).getView();
        assertEquals(View.GONE, on.findViewById(R.id.unlimited_text).getVisibility());
        // Wi-Fi is unlimited by default: its strip shows the note instead of icons
        View wifi = fragment(R.id.application_pass_wifi).getView();
        TextView note = wifi.findViewById(R.id.unlimited_text);
        assertEquals(View.VISIBLE, note.getVisibility());
        assertEquals(app.getString(R.string.unlimited_wifi_button_text), note.getText().toString());
        // Tapping a strip opens its app list and hides the strip's own fragment.
        tap(strip(R.id.application_pass_screen_off));
        assertFalse(fragment(R.id.app_list_fragment_off).isHidden());
        assertTrue(fragment(R.id.application_pass_screen_off).isHidden());
    }

    @Test
    public void passStripRefreshesWhenTheHomePageShowsAgain() {
        tap(strip(R.id.application_pass_screen_on));
        assertFalse(fragment(R.id.app_list_fragment_on).isHidden());
        // an app added in the screen-on editor shows on the home page after back
        activity.controller.add(new PassList.PassEntry(0, BROWSER, "\t_SCR_ON_\t"));
        activity.controller.savePassList();
        activity.onBackPressed();
        idle();
        assertFalse(fragment(R.id.application_pass_screen_on).isHidden());
        assertEquals(1, strip(R.id.application_pass_screen_on).getAdapter().getCount());
    }

    @Test
    public void blockedStripShowsNewestFirstAndOpensLogAndDataUsage() {
        BlockLogStore log = service.get().blockLog;
        for (int uid : new int[] {MAIL, BROWSER}) {
            BlockLogStore.UidStats stats = new BlockLogStore.UidStats(uid);
            // Each app records one blocked connection on port 443, so both are listed.
            stats.record(443, true, false, ip(192, 0, 2, 1));
            // lastActivity.blocked orders the strip, so the browser (10124) comes before the mail
            // app (10123).
            stats.lastActivity.blocked = uid; // the browser blocked last
            log.put(uid, stats);
        }
        // A uid with no blocked connection is left out, so the count below is 2 and not 3.
        log.put(10125, new BlockLogStore.UidStats(10125)); // nothing blocked: not shown
        HorizontalListView strip = strip(R.id.home_block_list);
        tap(strip);
        assertTrue(shown(LogFragment.class));
        activity.onBackPressed(); // the home page shows again, with the strip refreshed
        idle();
        assertEquals(2, strip.getAdapter().getCount());
        assertEquals(BROWSER, strip.getAdapter().getItem(0));
        assertEquals(MAIL, strip.getAdapter().getItem(1));
        Fragment blocked = fragment(R.id.home_block_list);
        // statistics: Android keeps the per-app traffic, so the system's screen opens
        blocked.getView().findViewById(R.id.imageView0).performClick();
        idle();
        answer(-1, AlertDialog.BUTTON_POSITIVE);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.settings", next.getComponent().getPackageName());
        assertTrue(settings().getBoolean("PREF_MONITOR_USE_SYSTEM", false));
    }

    @Test
    public void midnightTextFollowsTheSettingsAndOpensThem() {
        // The stored values 2330 and 600 are shown as hours and minutes, "23:30 - 06:00".
        assertEquals("23:30 - 06:00",
                ((TextView) view(R.id.midnight_range_text)).getText().toString());
        assertEquals(app.getString(R.string.midnight_on_button_text),
                ((TextView) view(R.id.midnight_setting_button)).getText().toString());
        click(R.id.midnight_setting_button);
        assertTrue(shown(MidnightPreferenceFragment.class));
    }

    @Test
    public void easyCountryFilterChoosesCountriesForTheService() {
        ((ScrollView) fragment(R.id.home_status).getView().getParent().getParent()).scrollTo(0, 1000);
        click(R.id.easy_country_filter_button);
        assertFalse(fragment(R.id.easy_country_filter_edit).isHidden());
        View editor = fragment(R.id.easy_country_filter_edit).getView();
        SwitchCompat onOff = editor.findViewById(R.id.easy_country_switch);
        // opened from a scrolled home page, the switch is in full view
        Rect seen = new Rect();
        // The visible rect is as tall as the switch, so no part of it is cut off.
        assertTrue(onOff.getGlobalVisibleRect(seen) && seen.height() == onOff.getHeight());
        ListView list = editor.findViewById(R.id.easy_country_listview);
        assertEquals(22, list.getAdapter().getCount());
        // Switching the filter on enables JP and US by default and loads a range set for each.
        onOff.performClick();
        idle();
        assertTrue(settings().getBoolean("_easy_country_filter", false));
        assertEquals(Arrays.asList("JP", "US"), EasyCountryFilterFragment.enabledCountries);
        assertNotNull(CountryCidrFilter.getRangeSet("JP"));
        // A newly ticked country is added to the end of the list, and its range set is loaded at
        // once.
        row(list, 2).performClick(); // IE
        assertEquals(Arrays.asList("JP", "US", "IE"), EasyCountryFilterFragment.enabledCountries);
        assertNotNull(CountryCidrFilter.getRangeSet("IE"));
        // Unticking JP and US leaves IE alone, and JP's range set is dropped.
        row(list, 0).performClick();
        row(list, 1).performClick();
        assertEquals(Arrays.asList("IE"), EasyCountryFilterFragment.enabledCountries);
        assertNull(CountryCidrFilter.getRangeSet("JP"));
        // the last country stays
        row(list, 2).performClick();
        idle();
        assertTrue(row(list, 2).isChecked());
        assertEquals(app.getString(R.string.easy_country_filter_alert_text),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals("[\"IE\"]", settings().getString("_easy_country_filter_list", null));
        // Switching off empties the enabled countries and drops the range set of IE.
        onOff.performClick();
        idle();
        assertFalse(settings().getBoolean("_easy_country_filter", true));
        assertTrue(EasyCountryFilterFragment.enabledCountries.isEmpty());
        assertNull(CountryCidrFilter.getRangeSet("IE"));
        // a finger's drag up the list brings its last row into view
        int[] at = new int[2];
        list.getLocationInWindow(at);
        // The drag starts 10 px above the list's bottom edge, then moves up 300 px four times over
        // 80 ms and lifts 1200 px higher, so the list scrolls to its 22nd row, position 21.
        int y = at[1] + list.getHeight() - 10;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        for (int i = 1; i <= 4; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 50, y - 300 * i, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, y - 1200, 0));
        idle();
        assertEquals(21, list.getLastVisiblePosition());
    }

    @Test
    public void deviceWithoutTelephonyGetsOnlyTheWifiList() {
        // Telephony is hidden at every level the check may use (the feature, the SIM state and the
        // cached SUPPORT_TELEPHONY flag), and the static checked flag is reset so a new activity
        // checks again.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_UNKNOWN);
        app.getSharedPreferences("common_settings", Context.MODE_PRIVATE).edit().remove("SUPPORT_TELEPHONY").commit();
        TelephonyCheck.telephonyChecked = false;
        activity = Robolectric.buildActivity(MainActivityInternal.class).setup().get();
        idle();
        // Without telephony, the mobile-data strips and their editors are not added at all, and
        // only the Wi-Fi strip shows.
        assertNull(fragment(R.id.application_pass_screen_off));
        assertNull(fragment(R.id.application_pass_screen_on));
        assertNull(fragment(R.id.app_list_fragment_on));
        assertFalse(fragment(R.id.application_pass_wifi).isHidden());
    }

    CheckBox row(ListView list, int position) {
        // ListView holds children only for rows in view, so the position is made relative to the
        // first visible row before the row's box is looked up.
        return list.getChildAt(position - list.getFirstVisiblePosition())
                .findViewById(R.id.easy_country_checkbox);
    }
}
