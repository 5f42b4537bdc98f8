/*
 * Reacts to four different switches, choosing the behaviour from the kind set by whichever
 * constructor built it. Kind 0 toggles the app list and stores its flag, and kind 1 turns the easy
 * country filter on or off. Kinds 2 and 3 swap between the per-app and total traffic statistics
 * screens and record the choice under "_monitor_all_data_usage". Each settings write goes to the
 * private "packesave_common_settings" preferences through apply, so the disk write happens
 * asynchronously.
 */
package jp.co.galsalia.PackeSave.UI;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import jp.co.galsalia.PackeSave.MyApplication;
import jp.co.galsalia.PackeSave.CountryCidrFilter;
import jp.co.galsalia.PackeSave.R;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * Kind numbers do not follow constructor order: 0 is the app list, 1 the country adapter, 2
     * per-app statistics and 3 total statistics, and any unknown value falls into the total
     * statistics branch.
     */
    public final int kind;
    public final Object target;

    public CheckedChangeListener(AppListFragment target) {
        kind = 0;
        this.target = target;
    }

    public CheckedChangeListener(StatisticsIOFragment target) {
        kind = 2;
        this.target = target;
    }

    public CheckedChangeListener(StatisticsTotalIOFragment target) {
        kind = 3;
        this.target = target;
    }

    public CheckedChangeListener(EasyCountryFilterEditFragment.EasyCountryAdapter target) {
        kind = 1;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        switch (kind)
        {
            case 0:
            {
                final AppListFragment fragment = (AppListFragment) target;
                // The stored flag is the inverse of the switch: checked stores false and leaves
                // the list enabled, while unchecked stores true and disables the list.
                final boolean isFilterEnable = !isChecked;
                fragment.setListDisabled(isFilterEnable);
                android.content.SharedPreferences.Editor settings =
                    fragment.activity.getSharedPreferences(
                        "packesave_common_settings",
                        android.content.Context.MODE_PRIVATE
                    ).edit();
                settings.putBoolean("_pass_3g_screenon_switch", isFilterEnable);
                settings.apply();
                fragment.updateAddButtonText();
                break;
            }

            case 1:
            {
                final EasyCountryFilterEditFragment.EasyCountryAdapter adapter =
                    (EasyCountryFilterEditFragment.EasyCountryAdapter) target;

                // Switching on re-adds each country code saved under "_easy_country_filter_list";
                // switching off leaves that saved list untouched.
                if (isChecked) {
                    buttonView.setText(R.string.easy_contry_switch_text_on);
                    EasyCountryFilterFragment.setFilterEnabled(true);
                    for ( String countryCode : CountryCidrFilter.loadStringList(
                            MyApplication.getAppPreferences("packesave_common_settings", android.content.Context.MODE_PRIVATE),
                            "_easy_country_filter_list") )
                    {
                        EasyCountryFilterFragment.addEnabledCountry(countryCode);
                    }
                } else {
                    buttonView.setText(R.string.easy_contry_switch_text_off);
                    EasyCountryFilterFragment.setFilterEnabled(false);
                }

                // Runs for both switch positions, after the additions when switched on and before
                // the adapter redraws.
                EasyCountryFilterFragment.resetEnabledCountries();

                adapter.notifyDataSetChanged();
                break;
            }

            case 2:
            {
                final StatisticsIOFragment fragment = (StatisticsIOFragment) target;
                final boolean monitorAllTraffic = isChecked;
                // Only the move to checked acts here; unchecking this switch does nothing, because
                // that direction belongs to the total statistics fragment's listener.
                if (monitorAllTraffic)
                {
                    android.content.SharedPreferences.Editor settings =
                        fragment.activity.getSharedPreferences(
                            "packesave_common_settings",
                            android.content.Context.MODE_PRIVATE
                        ).edit();
                    settings.putBoolean("_monitor_all_data_usage", true);
                    settings.apply();
                    fragment.host.hideFragment(StatisticsIOFragment.class);
                    fragment.host.showFragment(StatisticsTotalIOFragment.class);
                }
                break;
            }

            default:
            {
                final StatisticsTotalIOFragment fragment = (StatisticsTotalIOFragment) target;
                final boolean monitorAllTraffic = isChecked;
                // Mirrors the per-app case: only unchecking acts, storing false and returning to
                // the per-app screen.
                if ( !monitorAllTraffic )
                {
                    android.content.SharedPreferences.Editor settings = fragment.activity.getSharedPreferences("packesave_common_settings", android.content.Context.MODE_PRIVATE).edit();
                    settings.putBoolean("_monitor_all_data_usage", false);
                    settings.apply();
                    fragment.host.hideFragment(StatisticsTotalIOFragment.class);
                    fragment.host.showFragment(StatisticsIOFragment.class);
                }
                break;
            }

        }
    }

}
