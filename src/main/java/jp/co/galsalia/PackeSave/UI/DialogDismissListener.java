/*
 * Dismiss listener whose mode is fixed at construction; five shared instances cover the app list,
 * country, filter and none cases. onDismiss picks, by mode, a default index constant from
 * AppListFragment, CountryFilterSettingsFragment or FilterSettingsFragment. Modes 1 and 2 pick the
 * same constant, and mode 4 matches no case.
 */
package jp.co.galsalia.PackeSave.UI;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int action;
    
    public DialogDismissListener(final int mode) {
        action = mode;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        int id;
        switch (action) {
            case 0:
                id = AppListFragment.DEFAULT_ID;
                break;
            case 1:
                id = CountryFilterSettingsFragment.DEFAULT_INDEX;
                break;
            case 2:
                id = CountryFilterSettingsFragment.DEFAULT_INDEX;
                break;
            case 3:
                id = FilterSettingsFragment.ZERO_INDEX;
                break;
            default:
                break;
        }
    }

    /**
     * Shared instances, so one listener object serves every dialog of its kind; each is built with
     * the mode its position in this list shows, 0 through 4.
     */
    public static final DialogDismissListener APP_LIST_DISMISS = new DialogDismissListener(0);
    public static final DialogDismissListener COUNTRY_DISMISS = new DialogDismissListener(1);
    public static final DialogDismissListener COUNTRY_DISMISS_ALT = new DialogDismissListener(2);
    public static final DialogDismissListener FILTER_DISMISS = new DialogDismissListener(3);
    public static final DialogDismissListener NONE_DISMISS = new DialogDismissListener(4);
}
