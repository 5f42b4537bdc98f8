package jp.co.galsalia.PackeSave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.billing.LicenseManager;
import jp.co.galsalia.PackeSave.Billing.PurchaseLicense;
import jp.co.galsalia.PackeSave.UI.RegistrationFragment;

@RunWith(AppTestRunner.class)
public class LicenceTest {
    AppCompatActivity activity;
    RegistrationFragment fragment;

    @Before
    public void openRegistration() {
        LicenseManager.licenseState = 1;
        PurchaseLicense.active = false;
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        fragment = new RegistrationFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "15").commitNow();
    }

    View view(int id) {
        return fragment.getView().findViewById(id);
    }

    // Job 1: nothing stored → unlicensed; only the test's own markLicensed makes it "registered by store"
    // (and the secure value written through NativeFuncs.getKeyStr reads back with the literal key).
    @Test
    public void licenceCheck() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(2, LicenseManager.checkLicense(context));
        assertFalse(LicenseManager.isLicensed(context));
        assertEquals(View.VISIBLE, view(R.id.registration_screen).getVisibility());
        assertEquals(View.GONE, view(R.id.registered_text).getVisibility());

        LicenseManager.markLicensed(context);
        LicenseManager.licenseState = 1;
        fragment.updateView();
        assertEquals(3, LicenseManager.checkLicense(context));
        assertEquals(View.GONE, view(R.id.registration_screen).getVisibility());
        assertEquals(context.getString(R.string.registrated_by_store), ((TextView) view(R.id.registered_text)).getText().toString());
    }

    // Job 2: the purchase button opens PurchaseLicense; without a Play service the setup fails,
    // its alert shows, OK closes the activity and the app stays unpaid.
    @Test
    public void playPurchaseWithoutPlayService() {
        view(R.id.registration_googleplay_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PurchaseLicense.class.getName(), intent.getComponent().getClassName());

        PurchaseLicense purchase = Robolectric.buildActivity(PurchaseLicense.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(purchase.getString(R.string.googleplay_service_error_text, 3),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(purchase.isFinishing());
        LicenseManager.licenseState = 1;
        assertFalse(LicenseManager.isLicensed(purchase));
    }

    // A second PurchaseLicense that opens and closes at once leaves the first one active.
    @Test
    public void duplicatePurchaseKeepsFirstActive() {
        Robolectric.buildActivity(PurchaseLicense.class).setup();
        ActivityController<PurchaseLicense> second = Robolectric.buildActivity(PurchaseLicense.class).setup();
        assertTrue(second.get().isFinishing());
        second.pause().stop().destroy();
        assertTrue(PurchaseLicense.active);
    }

    // Job 4: the privacy link opens its page in a browser.
    @Test
    public void privacyLinkOpensBrowser() {
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://secure.company.example/new/company/priv_en.html"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browse, info);
        view(R.id.link_privacy_policy).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue(started.getData().toString().startsWith("https://secure.company.example/new/company/priv"));
    }
}
