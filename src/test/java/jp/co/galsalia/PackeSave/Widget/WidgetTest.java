/*
 * Drives the home-screen widget of WidgetProvider2 against a real NetBlockerService. setUp clears
 * the static state kept by the provider, the service and PassList, installs one app with uid
 * 10077, and registers the service's binder so the widget's binds reach it. Each test creates a
 * widget in Robolectric's AppWidgetManager, reads its status icon as a drawable resource id, taps
 * its views, and answers the dialogs of WidgetSupportActivity, which the taps start. Widget
 * updates land from another thread, so checks poll through waitFor before they assert.
 */
package jp.co.galsalia.PackeSave.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import jp.co.galsalia.PackeSave.Activity.MainActivityInternal;
import jp.co.galsalia.PackeSave.AppTestRunner;
import jp.co.galsalia.PackeSave.PassList;
import jp.co.galsalia.PackeSave.R;
import jp.co.galsalia.PackeSave.Service.NetBlockerService;
import jp.co.galsalia.PackeSave.Service.VpnSessionManager;
import jp.co.galsalia.PackeSave.UI.LogFragment;
import stubs.TunDevice;

/** The home screen is Robolectric's AppWidgetManager; the widget's taps reach the real service. */
@RunWith(AppTestRunner.class)
@Config(shadows = {TunDevice.Builder.class, TunDevice.Fd.class, TunDevice.Protect.class})
public class WidgetTest {
    private Application app;
    private AppWidgetManager home;
    private ServiceController<NetBlockerService> serviceController;
    private NetBlockerService service;
    private WidgetSupportActivity support;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        home = AppWidgetManager.getInstance(app);
        // Statics outlive a test in one JVM, so each is set back; serviceState 999 is the value
        // refusedConsentStartsNothing checks is left untouched.
        WidgetProvider2.blockingState = 0;
        WidgetProvider2.listId = -1;
        NetBlockerService.serviceState = 999;
        PassList.packageCache = null; // a new process: no state from earlier tests
        PassList.packageReceiver = null;
        PassList.packageListeners.clear();
        PackageInfo blocked = new PackageInfo();
        blocked.packageName = "org.example.reader";
        blocked.applicationInfo = new ApplicationInfo();
        blocked.applicationInfo.packageName = blocked.packageName;
        // This is the uid that putBlockLog uses below, so the widget can resolve it to the label
        // Example Reader.
        blocked.applicationInfo.uid = 10077;
        blocked.applicationInfo.nonLocalizedLabel = "Example Reader";
        shadowOf(app.getPackageManager()).installPackage(blocked);
        serviceController = Robolectric.buildService(NetBlockerService.class).create();
        service = serviceController.get();
        // Binding to NetBlockerService from the application returns this service's binder, so the
        // widget and the test share one service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetBlockerService.class), service.onBind(new Intent()));
    }

    private View widget(int id) {
        return shadowOf(home).getViewFor(id);
    }

    private int icon(int id) {
        Drawable icon = ((ImageView) widget(id).findViewById(R.id.statusButton)).getDrawable();
        // Returns 0 when no drawable is set, so a comparison with a drawable id fails instead of
        // throwing.
        return icon == null ? 0 : shadowOf(icon).getCreatedFromResId(); // null while the update thread sets it
    }

    /** Lets the clock, the widget's update thread and the main looper run until done() holds. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 60 rounds, each moving the main looper's clock 100 ms ahead and sleeping 50 ms:
        // about 6 s of looper time and 3 s of wall time. It returns quietly on timeout, so callers
        // assert afterwards.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    private void waitForIcon(int id, int drawable) throws InterruptedException {
        waitFor(() -> icon(id) == drawable);
        assertEquals(drawable, icon(id));
    }

    /** The user widens the widget on the home screen. */
    private void widen(int id) {
        Bundle wide = new Bundle();
        // 250 is wide enough for the wide layout: the narrow widget has no blockListButtonLayout,
        // while after this the block-list views exist.
        wide.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        home.updateAppWidgetOptions(id, wide);
        // The options are stored in the manager and also sent to the provider, as the broadcast a
        // home screen sends on resize.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(app, WidgetProvider2.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, wide));
        ShadowLooper.idleMainLooper();
    }

    // Clicks a view of the widget's rendered layout, then runs the main looper so the work the
    // click posts is done before the test checks.
    private void tap(int id, int view) {
        widget(id).findViewById(view).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The activity the widget started, run with its dialog up. */
    private AlertDialog supportDialog() {
        // Taps start WidgetSupportActivity from the application; the test builds it with setup()
        // so its dialog is shown, then takes that dialog.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetSupportActivity.class.getName(), started.getComponent().getClassName());
        support = Robolectric.buildActivity(WidgetSupportActivity.class, started).setup().get();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void widgetShowsLayoutForWidthStateAndLastBlockedApp() throws Exception {
        // A non-null prepare result means VPN consent is missing, which the widget shows as
        // wg_novpn.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        int id = shadowOf(home).createWidget(WidgetProvider2.class, R.layout.widget_screen);
        assertEquals(R.drawable.wg_novpn, icon(id));
        assertNull(widget(id).findViewById(R.id.blockListButtonLayout));

        widen(id);
        assertEquals(View.INVISIBLE, widget(id).findViewById(R.id.blockListButton2).getVisibility());

        ShadowVpnService.setPrepareResult(null);
        // Each policy set through the service binder changes the icon to the one awaited next,
        // without a tap on the widget.
        service.binder.setPolicy(100, 0);
        waitForIcon(id, R.drawable.wg_operation);
        service.binder.setPolicy(300, 600);
        waitForIcon(id, R.drawable.wg_pause);
        service.binder.setPolicy(103, 0);
        waitForIcon(id, R.drawable.wg_stop);

        // Logs a block for the installed app's uid; the wide layout then shows its label, a
        // two-digit time stamp and its image.
        service.putBlockLog(10077);
        TextView label = widget(id).findViewById(R.id.blockListButton2);
        waitFor(() -> "Example Reader".equals(label.getText().toString()));
        assertEquals("Example Reader", label.getText().toString());
        assertEquals(View.VISIBLE, label.getVisibility());
        assertTrue(((TextView) widget(id).findViewById(R.id.blockListButton1)).getText().toString().matches("\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(View.VISIBLE, widget(id).findViewById(R.id.blockListButton2Image).getVisibility());
    }

    @Test
    public void statusButtonAsksThenStartsPausesAndStopsBlocking() throws Exception {
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        int id = shadowOf(home).createWidget(WidgetProvider2.class, R.layout.widget_screen);

        // no consent yet: OK asks Android for it, and once given blocking starts
        tap(id, R.id.statusButton);
        AlertDialog ask = supportDialog();
        press(ask, DialogInterface.BUTTON_POSITIVE);
        // OK starts the consent intent for a result; clearing the prepare result before answering
        // RESULT_OK lets the next prepare see consent as given.
        ShadowActivity.IntentForResult consent = shadowOf(support).getNextStartedActivityForResult();
        assertEquals("consent", consent.intent.getAction());
        ShadowVpnService.setPrepareResult(null);
        shadowOf(support).receiveResult(consent.intent, Activity.RESULT_OK, null);
        waitForIcon(id, R.drawable.wg_operation);
        assertTrue(VpnSessionManager.isServiceStarted(app));

        // running: pause for 10 minutes
        tap(id, R.id.statusButton);
        AlertDialog choices = supportDialog();
        // Item 0 is the 10-minute pause, which sets serviceState to 10.
        choices.getListView().performItemClick(null, 0, 0);
        press(choices, DialogInterface.BUTTON_POSITIVE);
        waitForIcon(id, R.drawable.wg_pause);
        assertEquals(10, NetBlockerService.serviceState);

        // paused: the tap asks again, Yes starts blocking
        tap(id, R.id.statusButton);
        press(supportDialog(), DialogInterface.BUTTON_POSITIVE);
        waitForIcon(id, R.drawable.wg_operation);

        // running: stop
        tap(id, R.id.statusButton);
        choices = supportDialog();
        // Item 3 stops blocking, and the service stops itself.
        choices.getListView().performItemClick(null, 3, 3);
        press(choices, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        serviceController.destroy(); // as Android does after stopSelf()
        waitForIcon(id, R.drawable.wg_stop);
        assertFalse(VpnSessionManager.isServiceStarted(app));
    }

    @Test
    public void refusedConsentStartsNothing() throws Exception {
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        int id = shadowOf(home).createWidget(WidgetProvider2.class, R.layout.widget_screen);
        tap(id, R.id.statusButton);
        press(supportDialog(), DialogInterface.BUTTON_POSITIVE);
        // Cancelling consent finishes the activity and leaves the service state, the service and
        // the icon as they were.
        shadowOf(support).receiveResult(shadowOf(support).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertTrue(support.isFinishing());
        assertEquals(999, NetBlockerService.serviceState);
        assertFalse(VpnSessionManager.isServiceStarted(app));
        assertEquals(R.drawable.wg_novpn, icon(id));
    }

    @Test
    public void blockedAppButtonOpensTheBlockLogOnTheMainScreen() throws Exception {
        int id = shadowOf(home).createWidget(WidgetProvider2.class, R.layout.widget_screen);
        widen(id);
        tap(id, R.id.blockListButtonLayout);
        Intent intent = shadowOf(app).getNextStartedActivity();
        Activity screen = null;
        // Follows each started activity in turn, at most 500 steps. Each screen is built with
        // setup() and polled for up to 500 rounds of 10 ms for the next activity it starts, until
        // the main screen is reached, which is not polled.
        for (int i = 0; i < 500 && intent != null; i++) {
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            intent = null;
            for (int j = 0; j < 500 && intent == null && !(screen instanceof MainActivityInternal); j++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
                intent = shadowOf(screen).getNextStartedActivity();
            }
        }
        boolean logShown = false;
        // The tap has opened the block log when some LogFragment among the main screen's fragments
        // is visible.
        for (Fragment page : ((MainActivityInternal) screen).getSupportFragmentManager().getFragments()) {
            logShown |= page instanceof LogFragment && page.isVisible();
        }
        assertTrue(logShown);
    }
}
