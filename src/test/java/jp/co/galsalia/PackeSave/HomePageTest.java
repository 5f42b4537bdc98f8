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
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import app.daldelin.BlockLogStore;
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
public class HomePageTest extends CoreTestSupport {
    static final int MAIL = 10123, BROWSER = 10124;
    ServiceController<NetBlockerService> service;
    MainActivityInternal activity;

    @Before
    public void openMainScreen() {
        NetBlockerService.serviceState = 999;
        ClickGuard.locked = false;
        ShadowVpnService.setPrepareResult(new Intent()); // no VPN consent yet
        install("com.example.mail", MAIL, "Mail", true);
        install("com.example.browser", BROWSER, "Browser", true);
        // the mail app is on the screen-off list; mobile data with the screen on is not passed
        app.getSharedPreferences("packesave_passlist_settings_new", Context.MODE_PRIVATE).edit()
                .putInt("_passlist_version", 5).putInt("_size", 1)
                .putString("_package_0", "com.example.mail").putInt("_dport_0", 0)
                .putInt("_prog_0", MAIL).putString("_perttern_0", "\t_SCR_ANY_\t").commit();
        settings().edit().putBoolean("_pass_3g_screenon_switch", false)
                .putBoolean("_block_midnight", true).putInt("_midnight_start", 2330)
                .putInt("_midnight_end", 600).commit();
        service = Robolectric.buildService(NetBlockerService.class).create();
        // Android calls no onServiceDisconnected on an unbind; Robolectric does unless told
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NetBlockerService.class), service.get().onBind(null));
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    void await(BooleanSupplier done) throws InterruptedException {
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
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f) && !f.isHidden()) {
                return true;
            }
        }
        return false;
    }

    void status(int text, int icon) throws InterruptedException {
        TextView shown = view(R.id.statusButtonText);
        await(() -> shown.getText().toString().startsWith(app.getString(text)));
        ImageView image = view(R.id.imageView1);
        assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void statusButtonFollowsTheServiceAndReachesIt() throws Exception {
        status(R.string.status_not_prepared, R.drawable.ic_van_non_perm);
        // not prepared: the VPN test, then the system's consent screen
        click(R.id.statusButton);
        answer(-1, AlertDialog.BUTTON_POSITIVE);
        Intent consent = shadowOf(activity).getNextStartedActivity();
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        status(R.string.status_running_3g_screen_on, R.drawable.ic_operation);
        // running: pause for 10 minutes
        click(R.id.statusButton);
        answer(0, AlertDialog.BUTTON_POSITIVE);
        status(R.string.status_suspending, R.drawable.ic_temp_dis);
        // suspended: "start blocking?" yes
        click(R.id.statusButton);
        answer(-1, AlertDialog.BUTTON_POSITIVE);
        status(R.string.status_running_3g_screen_on, R.drawable.ic_operation);
        // running: stop
        click(R.id.statusButton);
        answer(3, AlertDialog.BUTTON_POSITIVE);
        status(R.string.status_stopped, R.drawable.ic_stop);
    }
}
