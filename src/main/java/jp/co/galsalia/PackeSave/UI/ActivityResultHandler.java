/*
 * Routes an activity result back to one of two owners, chosen by which constructor built the
 * handler: a registration fragment or a widget support activity. For the fragment, it sets the
 * license state to 1 and, if the license check then passes, starts a thread whose runnable has the
 * fragment's pending transactions run on the UI thread. For the widget activity, it finishes with
 * response 0 on RESULT_OK and -3 otherwise.
 */
package jp.co.galsalia.PackeSave.UI;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Objects;

import app.billing.LicenseManager;
import jp.co.galsalia.PackeSave.Widget.WidgetSupportActivity;

public final class ActivityResultHandler implements ActivityResultCallback<ActivityResult> {
    /**
     * 0 selects the registration-fragment path and 1 the widget path; onActivityResult casts
     * target to the matching type, so the two must agree.
     */
    public final int action;
    public final Object target;

    public ActivityResultHandler(final RegistrationFragment f) {
        action = 0;
        target = f;
    }

    public ActivityResultHandler(final WidgetSupportActivity wsa) {
        action = 1;
        target = wsa;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        switch (action) {
            case 0:
                RegistrationFragment f = (RegistrationFragment) target;
                Objects.requireNonNull(result);
                // The state is set before isLicensed is called, so the check runs with state 1
                // whatever result code came back.
                LicenseManager.licenseState = 1;
                if(LicenseManager.isLicensed(f.activity)) {
                    final Thread thread = new Thread(new RegistrationRunnable(f, 0));
                    thread.start();
                }
                break;
            default:
                WidgetSupportActivity wsa = (WidgetSupportActivity) target;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    wsa.finishWithResponse(0);
                }else{
                    wsa.finishWithResponse(-3);
                }
                break;
        }
    }
}
