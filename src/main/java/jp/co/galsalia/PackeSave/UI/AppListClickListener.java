/*
 * Handles two buttons of an app list fragment, chosen by mode. Mode 0 records the current time in
 * the common_settings preferences and builds a store intent for this package, with a Japanese
 * language hint under Japanese locales. When some activity can handle that intent, it shows a
 * spinner dialog and hands the intent to a UiRunnable on a new thread. Any other mode opens the
 * adapter's add dialog. An unlicensed user who already has 10 or more entries gets a limit dialog
 * offering registration instead.
 */
package jp.co.galsalia.PackeSave.UI;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.Locale;

import androidx.appcompat.app.AlertDialog;

import app.billing.LicenseManager;
import jp.co.galsalia.PackeSave.R;
import app.ui.DialogClickListener;
import app.ui.NoOpDialogListener;

public final class AppListClickListener implements View.OnClickListener {
    public final int action;
    public final AppListFragment fragment;

    public AppListClickListener(final AppListFragment f, int mode) {
        this.action = mode;
        this.fragment = f;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                // apply writes the edit in the background, so the click does not wait on disk.
                fragment.activity.getSharedPreferences("common_settings", Context.MODE_PRIVATE)
                        .edit()
                        .putLong("_data3_", System.currentTimeMillis())
                        .apply();
                Uri uri;
                Locale currentLocale = Locale.getDefault();
                // Only the Japan locale (ja_JP) and the bare Japanese locale (ja) select the
                // Japanese hint; Japanese with another region does not match either constant.
                if(Locale.JAPAN.equals(currentLocale) || Locale.JAPANESE.equals(currentLocale)) {
                    uri = Uri.parse("market://details?id=jp.co.galsalia.PackeSave&hl=ja");
                } else {
                    uri = Uri.parse("market://details?id=jp.co.galsalia.PackeSave");
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // True when no installed activity resolves the intent; in that case no dialog is
                // shown and nothing is launched.
                boolean useHttp = fragment.activity.getPackageManager()
                        .queryIntentActivities(intent, 0)
                        .size() <= 0;
                if (!useHttp) {
                    // Kept in a fragment field, replacing any dialog that field held before.
                    fragment.progressDialog = new ProgressDialog(fragment.activity);
                    fragment.progressDialog.setMessage(
                        fragment.getString(R.string.start_googleplay));
                    fragment.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    fragment.progressDialog.show();
                    final Thread thread = new Thread(new UiRunnable(fragment, intent, 0));
                    thread.start();
                }
                break;
            default:
                Dialog d;
                // Without an adapter the click does nothing.
                if (fragment.adapter != null) {
                    if (!LicenseManager.isLicensed(fragment.activity)) {
                        // Unlicensed users may register at most 10 apps
                        if (fragment.adapter.items.size() >= 10) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.activity);
                            builder.setMessage(R.string.add_count_limit_text);
                            builder.setCancelable(true);
                            builder.setPositiveButton(R.string.register_button_title, new DialogClickListener(fragment));
                            builder.setNegativeButton(R.string.noregister_button_title, NoOpDialogListener.appListAck);
                            // The dialog comes from fragment.showDialog, and the shared
                            // APP_LIST_DISMISS listener is attached before show() is called.
                            d = fragment.showDialog(builder);
                            d.setOnDismissListener(DialogDismissListener.APP_LIST_DISMISS);
                            d.show();
                        } else {
                            fragment.adapter.showAddDialog(view);
                        }
                    } else {
                        fragment.adapter.showAddDialog(view);
                    }
                }
                break;
        }
    }
}
