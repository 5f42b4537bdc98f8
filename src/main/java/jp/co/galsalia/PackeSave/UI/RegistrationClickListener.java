/*
 * Click handler for the registration screen whose mode picks the action. Mode 0 launches
 * ActivationActivity and mode 1 launches PurchaseLicense, both through the fragment's activity
 * launcher, so their results return to whatever callback that launcher was registered with. Any
 * other mode opens a privacy page in a viewer, in Japanese for Japanese locales.
 */
package jp.co.galsalia.PackeSave.UI;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import java.util.List;
import java.util.Locale;

import jp.co.galsalia.PackeSave.Activity.ActivationActivity;
import jp.co.galsalia.PackeSave.Billing.PurchaseLicense;

public final class RegistrationClickListener implements View.OnClickListener {
    public final int action;
    public final RegistrationFragment fragment;

    public RegistrationClickListener(final RegistrationFragment rf, final int mode) {
        action = mode;
        fragment = rf;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                Intent ai = new Intent(fragment.activity, ActivationActivity.class);
                fragment.activityLauncher.launch(ai);
                break;
            case 1:
                ai = new Intent(fragment.activity, PurchaseLicense.class);
                fragment.activityLauncher.launch(ai);
                break;
            default:
                PackageManager packageManager = fragment.activity.getPackageManager();
                Uri uri;
                Locale currentLocale = Locale.getDefault();
                // ja_JP and plain ja select the Japanese page; every other locale gets the English
                // page.
                if (Locale.JAPAN.equals(currentLocale) || Locale.JAPANESE.equals(currentLocale)) {
                    uri = Uri.parse("https://secure.company.example/new/company/priv.html");
                } else {
                    uri = Uri.parse("https://secure.company.example/new/company/priv_en.html");
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
                // startActivity is called only when at least one activity can handle the URL,
                // which avoids ActivityNotFoundException when none is installed.
                if (list.size() > 0) {
                    fragment.startActivity(intent);
                }
                break;
        }
    }
}
