/*
 * Handles clicks on rows of the filter list, with the mode fixed at construction: 0 opens the app
 * list for the clicked filter, 1 opens FilterEditFragment for it, and any other value asks for
 * confirmation before deletion. Each mode reads the row position from the clicked view's tag,
 * which must hold an Integer, and looks up the filter key through the adapter. Navigation goes
 * through the owning fragment's host after its back stack is disabled.
 */
package jp.co.galsalia.PackeSave.UI;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import jp.co.galsalia.PackeSave.R;
import app.ui.ImportExportDialogListener;
import app.ui.NoOpDialogListener;

public final class FilterItemClickListener implements View.OnClickListener {

    public final FilterSettingsFragment.FilterListAdapter adapter;
    public final int mode;

    public FilterItemClickListener(FilterSettingsFragment.FilterListAdapter instance, int argMode) {
        mode = argMode;
        adapter = instance;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                FilterSettingsFragment.FilterListAdapter adp = adapter;
                int position = (int) v.getTag();
                final String key = adp.getItem(position);
                // A null key from the adapter does nothing, and the back stack is left as it was.
                if (key != null) {
                    adp.fragment.host.setBackStackEnabled(false);
                    // Maps the key to a container: "\t_SCR_ON_\t" gives type 0 and
                    // app_list_fragment_on, "\t_SCR_ANY_\t" gives type 1 and
                    // app_list_fragment_off, and "\t_WIFI_ANY_\t" gives type 2 and
                    // app_list_fragment_wifi. Any other key stays -1 and goes to
                    // app_list_fragment_user, with the key passed as BUNDLE_KEY.
                    int type = -1;
                    switch(key) {
                        case "\t_SCR_ANY_\t":
                            type = 1;
                            break;
                        case "\t_SCR_ON_\t":
                            type = 0;
                            break;
                        case "\t_WIFI_ANY_\t":
                            type = 2;
                            break;
                    }

                    if (type != 0) {
                        if (type != 1) {
                            if (type != 2) {
                                Bundle args = new Bundle();
                                args.putString("BUNDLE_KEY", key);
                                adp.fragment.host.navigateWithArgs(AppListFragment.class, R.id.app_list_fragment_user, args);
                            } else {
                                adp.fragment.host.navigateTo(AppListFragment.class, R.id.app_list_fragment_wifi);
                            }
                        } else {
                            adp.fragment.host.navigateTo(AppListFragment.class, R.id.app_list_fragment_off);
                        }
                    } else {
                        adp.fragment.host.navigateTo(AppListFragment.class, R.id.app_list_fragment_on);
                    }

                }
                break;
            }
            case 1: {
                FilterSettingsFragment.FilterListAdapter adp = adapter;
                adp.fragment.host.setBackStackEnabled(false);
                Bundle args = new Bundle();
                args.putString("key", adp.getItem( (int) v.getTag() ) );
                // Container id 0 is passed, and the edited key travels under "key".
                adp.fragment.host.navigateWithArgs(FilterEditFragment.class, 0, args);
                adp.fragment.pendingScroll = true;
                break;
            }
            default: {
                FilterSettingsFragment.FilterListAdapter adp = adapter;
                int position = (int) v.getTag();
                final String key = adp.getItem(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(adp.fragment.activity);
                String message = adp.fragment.activity.getString(R.string.filter_alert_delete, key);
                builder.setMessage(message);
                builder.setCancelable(true);
                // OK hands the adapter and key to ImportExportDialogListener, and Cancel uses a
                // shared no-op listener.
                builder.setPositiveButton(R.string.ok_button_text, new ImportExportDialogListener(adp, key));
                builder.setNegativeButton(R.string.cancel_button_text, NoOpDialogListener.filterSettingsDismiss);

                // showDialog also keeps the dialog in the fragment, so BaseFragment dismisses it
                // when hidden or in onDetach().
                AlertDialog alertDialog = adp.fragment.showDialog(builder);
                // FILTER_DISMISS runs on any close, whether by OK, Cancel, back or the fragment
                // dismissing it.
                alertDialog.setOnDismissListener(DialogDismissListener.FILTER_DISMISS);
                alertDialog.show();
                break;
            }
        }
    }
}
