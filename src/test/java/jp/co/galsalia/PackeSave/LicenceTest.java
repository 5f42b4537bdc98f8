/*
 * Checks the licence state as a user sees it from the main screen. Before each test the static
 * LicenseManager.licenseState and PurchaseLicense.active are reset, so no state from an earlier
 * test carries over. Helpers open the registration page from drawer row 4, open the screen-off
 * pass list from its home strip, and read the home status after feeding status 2 to the activity's
 * callback. Tests compare the banner, status, remaining count and registration page before and
 * after markLicensed, follow a purchase whose setup fails, start a second purchase activity, and
 * follow the registration links.
 */
package jp.co.galsalia.PackeSave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.billing.LicenseManager;
import jp.co.galsalia.PackeSave.Activity.MainActivityInternal;
import jp.co.galsalia.PackeSave.Billing.PurchaseLicense;
import jp.co.galsalia.PackeSave.UI.AppListFragment;
import jp.co.galsalia.PackeSave.UI.RegistrationFragment;
import jp.co.galsalia.PackeSave.UI.RegistrationLinkSpan;

/** Issue 10: the licence check and the registration screen as a user reaches them. */
@RunWith(AppTestRunner.class)
public class LicenceTest extends CoreTestSupport {
    MainActivityInternal main;

    @Before
    public void unlicensed() {
        // Reset before every test; without it a licensed state from an earlier test would skip the
        // unlicensed checks.
        LicenseManager.licenseState = 1;
        PurchaseLicense.active = false;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(MainActivityInternal main, int id) {
        return (T) main.getSupportFragmentManager().findFragmentById(id);
    }

    static View view(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    /** The drawer's "register" row. */
    static RegistrationFragment openRegistration(MainActivityInternal main) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Row 4 is the register row.
        drawer.performItemClick(null, 4, drawer.getAdapter().getItemId(4));
        idle();
        RegistrationFragment registration = page(main, R.id.registration_fragment);
        assertFalse(registration.isHidden());
        return registration;
    }

    AppListFragment openScreenOffList() {
        // The icon of the screen-off strip opens its app list.
        view(page(main, R.id.application_pass_screen_off), R.id.imageView1).performClick();
        idle();
        AppListFragment list = page(main, R.id.app_list_fragment_off);
        assertFalse(list.isHidden());
        return list;
    }

    /** The home status as the service reports "running". */
    String runningStatus() throws Exception {
        // Calls the activity's callback directly, as the service would, then idles so the status
        // text updates.
        main.blockerCallback.onStatusChanged(2);
        idle();
        return ((TextView) view(page(main, R.id.home_status), R.id.statusButtonText)).getText().toString();
    }

    void back() {
        main.onBackPressed();
        idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    // Job 1: with nothing stored the app is unlicensed: banner, "restricted" status, pass-list limit
    // and the registration offer. Only the test's own markLicensed (a secure value written through
    // NativeFuncs.getKeyStr and read back with the literal key) makes it "registered by store" and
    // lifts them.
    @Test
    public void licenceCheck() throws Exception {
        main = (MainActivityInternal) StartTest.start(app);
        // checkLicense gives 2 with nothing stored and 3 after markLicensed.
        assertEquals(2, LicenseManager.checkLicense(app));
        assertEquals(View.VISIBLE, main.findViewById(R.id.galsalia_banner).getVisibility());
        assertTrue(runningStatus().contains(app.getString(R.string.status_restricted_mode)));
        assertEquals(View.VISIBLE, view(openScreenOffList(), R.id.add_remain_count).getVisibility());
        back();
        RegistrationFragment registration = openRegistration(main);
        assertEquals(View.VISIBLE, view(registration, R.id.registration_screen).getVisibility());
        assertEquals(View.GONE, view(registration, R.id.registered_text).getVisibility());

        // The already open registration page switches to the registered text after an idle, with
        // no restart.
        LicenseManager.markLicensed(app);
        idle();
        assertEquals(3, LicenseManager.checkLicense(app));
        assertEquals(View.GONE, view(registration, R.id.registration_screen).getVisibility());
        assertEquals(app.getString(R.string.registrated_by_store),
                ((TextView) view(registration, R.id.registered_text)).getText().toString());
        // Back to the home page, which now drops the banner, the restricted status and the
        // remaining count.
        back();
        assertEquals(View.GONE, main.findViewById(R.id.galsalia_banner).getVisibility());
        assertFalse(runningStatus().contains(app.getString(R.string.status_restricted_mode)));
        assertEquals(View.GONE, view(openScreenOffList(), R.id.add_remain_count).getVisibility());
    }

    // Job 2: the purchase button opens PurchaseLicense; without a Play service the setup fails,
    // its alert shows, OK closes the activity and the app stays unpaid.
    @Test
    public void playPurchaseWithoutPlayService() throws Exception {
        main = (MainActivityInternal) StartTest.start(app);
        RegistrationFragment registration = openRegistration(main);
        view(registration, R.id.registration_googleplay_button).performClick();
        // Started for a result; the test builds the purchase activity from this intent.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PurchaseLicense.class.getName(), intent.getComponent().getClassName());

        PurchaseLicense purchase = Robolectric.buildActivity(PurchaseLicense.class, intent).setup().get();
        idle();
        AlertDialog alert = dialog();
        assertTrue(alert.isShowing());
        // The message is formatted with 3 as its argument.
        assertEquals(purchase.getString(R.string.googleplay_service_error_text, 3), message(alert));
        alert.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(purchase.isFinishing());
        // The test hands the cancelled result to the main screen itself, as the built purchase
        // activity's finish doesn't reach it.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(LicenseManager.isLicensed(app));
        assertEquals(View.VISIBLE, view(registration, R.id.registration_screen).getVisibility());
    }

    // A second PurchaseLicense that opens and closes at once leaves the first one active.
    @Test
    public void duplicatePurchaseKeepsFirstActive() {
        // The first activity is left running, so its active flag stays set.
        Robolectric.buildActivity(PurchaseLicense.class).setup();
        ActivityController<PurchaseLicense> second = Robolectric.buildActivity(PurchaseLicense.class).setup();
        // The second finishes during setup.
        assertTrue(second.get().isFinishing());
        second.pause().stop().destroy();
        // Destroying the second does not clear the static flag the first set.
        assertTrue(PurchaseLicense.active);
    }

    // Job 4: the privacy link opens its page; the remaining-count link of a pass list and the
    // register button of the limit dialog open the registration screen.
    @Test
    public void registrationLinks() throws Exception {
        // Eleven apps, uids 10001 to 10011, so the add dialog has enough choices to reach the
        // pass-list limit.
        for (int i = 1; i <= 11; i++) install("com.example.app" + i, 10000 + i, "App " + i, true);
        main = (MainActivityInternal) StartTest.start(app);
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://secure.company.example/new/company/priv_en.html"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registers a handler for the privacy page intent so it resolves to an activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(browse, browser);
        view(openRegistration(main), R.id.link_privacy_policy).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(browse.getData(), started.getData());
        back();

        TextView remain = (TextView) view(openScreenOffList(), R.id.add_remain_count);
        // The remaining-count text carries exactly one registration span; its onClick opens the
        // registration page.
        RegistrationLinkSpan[] links = ((Spanned) remain.getText()).getSpans(0, remain.length(), RegistrationLinkSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(remain);
        idle();
        assertFalse(((Fragment) page(main, R.id.registration_fragment)).isHidden());
        back();

        AppListFragment list = openScreenOffList();
        // The add button opens a dialog listing the apps with checkboxes.
        view(list, R.id.add_button).performClick();
        idle();
        ListView choices = dialog().getListView();
        for (int i = 0; i < 11; i++) {
            // Scrolls so row i is laid out before its checkbox is read through the visible
            // children.
            choices.setSelection(i);
            idle();
            ((CheckBox) choices.getChildAt(i - choices.getFirstVisiblePosition()).findViewById(R.id.check_select)).performClick();
        }
        // Checking all eleven apps shows the limit message.
        assertEquals(app.getString(R.string.add_count_limit_text), message(dialog()));
        // OK in the limit dialog opens the registration page and hides the app list.
        dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(((Fragment) page(main, R.id.registration_fragment)).isHidden());
        assertTrue(list.isHidden());
    }
}
