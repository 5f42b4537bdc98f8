/*
 * Routes clicks for eight kinds of screen through one listener. Each constructor stores its target
 * together with a kind code from 0 to 7, and onClick casts the target back according to that code.
 * Kind 0 opens a web page, but only if some activity can handle it. Kind 1 validates and saves a
 * country filter, then pops the back stack. Kind 2 copies a checkbox state into its adapter item.
 * Kinds 3 and 4 open filter editors. Kinds 5 to 7 ask for confirmation before anything is cleared.
 * Both fields are final and each constructor sets the kind that matches its parameter type, so
 * every cast in onClick matches the stored target.
 */
package app.ui;

import android.view.View;

import jp.co.galsalia.PackeSave.Activity.MainActivityInternal;
import jp.co.galsalia.PackeSave.R;
import jp.co.galsalia.PackeSave.UI.CountryFilterEditFragment;
import jp.co.galsalia.PackeSave.UI.CountryFilterSettingsFragment;
import jp.co.galsalia.PackeSave.UI.FilterEditFragment;
import jp.co.galsalia.PackeSave.UI.FilterSettingsFragment;
import jp.co.galsalia.PackeSave.UI.LogDialogClickListener;
import jp.co.galsalia.PackeSave.UI.LogFragment;
import jp.co.galsalia.PackeSave.UI.StatisticsIOFragment;
import jp.co.galsalia.PackeSave.UI.StatisticsTotalIOFragment;

/**
 * ボタンクリック.
 * タイプ: android.view.View.OnClickListener
 */
public final class ClickHandler implements View.OnClickListener {
    /**
     * Held as Object so one class can serve every target type; only the switch in onClick narrows
     * it, using kind.
     */
    public final Object target;
    /**
     * Selects the onClick branch: 0 to 6 have their own cases, and 7 falls into default.
     */
    public final int kind;

    public ClickHandler(MainActivityInternal target) {
        this.kind = 0;
        this.target = target;
    }

    public ClickHandler(CountryFilterEditFragment target) {
        this.kind = 1;
        this.target = target;
    }

    public ClickHandler(CountryFilterEditFragment.CountryFilterAdapter target) {
        this.kind = 2;
        this.target = target;
    }

    public ClickHandler(CountryFilterSettingsFragment target) {
        this.kind = 3;
        this.target = target;
    }

    public ClickHandler(FilterSettingsFragment target) {
        this.kind = 4;
        this.target = target;
    }

    public ClickHandler(LogFragment target) {
        this.kind = 5;
        this.target = target;
    }

    public ClickHandler(StatisticsIOFragment target) {
        this.kind = 6;
        this.target = target;
    }

    public ClickHandler(StatisticsTotalIOFragment target) {
        this.kind = 7;
        this.target = target;
    }

    @Override
    public final void onClick(final android.view.View v) {
        switch (this.kind) {
            case 0: {
                MainActivityInternal inst = (MainActivityInternal) this.target;

                android.content.Intent intent = new android.content.Intent(
                        android.content.Intent.ACTION_VIEW,
                        android.net.Uri.parse("https://secure.vendor.example/new/products/index_bunner.html"));

                // The intent is resolved first because startActivity throws
                // ActivityNotFoundException when no activity can handle it; with an empty list the
                // click does nothing.
                java.util.List<android.content.pm.ResolveInfo> list
                        = inst.getPackageManager().queryIntentActivities(intent, 0);

                if (list.size() > 0) {
                    inst.startActivity(intent);
                }
                break;
            }
            case 1: {
                CountryFilterEditFragment inst = (CountryFilterEditFragment) this.target;

                // One builder, cancelable and with an OK button, serves all three error messages
                // below; only the first check that fails shows a dialog, and nothing is saved in
                // that case.
                androidx.appcompat.app.AlertDialog.Builder builder
                        = new androidx.appcompat.app.AlertDialog.Builder(inst.activity);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.ok_button_text, new CountryFilterEditFragment.NoOpClickListener());

                android.widget.EditText etName = inst.rootView.findViewById(R.id.filter_name);
                // Trimmed, so a name made only of spaces counts as empty and takes the first error
                // branch.
                String name = etName.getText().toString().trim();

                if (name.isEmpty()) {
                    builder.setMessage(R.string.country_filter_error_no_name);
                    androidx.appcompat.app.AlertDialog dialog = inst.showDialog(builder);
                    dialog.show();
                } else if (android.text.TextUtils.isEmpty(inst.filterName) && jp.co.galsalia.PackeSave.CustomCidrStore.getCustomList(name) != null) {
                    builder.setMessage(R.string.filter_error_duplicate_name);
                    androidx.appcompat.app.AlertDialog dialog = inst.showDialog(builder);
                    dialog.show();
                } else {

                    // Collects the ISO codes of selected items in adapter order, skipping null
                    // items; for example, rows JP (selected), US, DE (selected) give keys [JP,
                    // DE].
                    final int count = inst.adapter.getCount();
                    final java.util.ArrayList<String> keys = new java.util.ArrayList<>();

                    for (int i = 0; i < count; i++) {
                        CountryFilterEditFragment.CountryItem item = inst.adapter.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        if (item.selected) {
                            keys.add(item.isoCode);
                        }
                    }

                    if (keys.isEmpty()) {
                        builder.setMessage(R.string.country_filter_error_no_item);
                        androidx.appcompat.app.AlertDialog dialog = inst.showDialog(builder);
                        dialog.show();
                    } else {

                        // The store's map and preferences are created here when null, so the save
                        // below works even if neither has been set yet.
                        if (jp.co.galsalia.PackeSave.CustomCidrStore.customLists == null) {
                            jp.co.galsalia.PackeSave.CustomCidrStore.customLists = new java.util.LinkedHashMap<>();
                        }
                        if (jp.co.galsalia.PackeSave.CustomCidrStore.prefs == null) {
                            jp.co.galsalia.PackeSave.CustomCidrStore.prefs =
                                    jp.co.galsalia.PackeSave.MyApplication.getAppPreferences(
                                            "custom_cidr_list_pref",
                                            android.content.Context.MODE_PRIVATE);
                        }

                        // The codes are written under the key ITEM_ plus the name, for example
                        // ITEM_Asia for a filter named Asia.
                        jp.co.galsalia.PackeSave.CountryCidrFilter.saveStringList(
                                jp.co.galsalia.PackeSave.CustomCidrStore.prefs, "ITEM_" + name, keys);

                        // The map value is replaced in both branches; the CUSTOM_CIDR_LIST entry
                        // of all names is rewritten only when the name is new, built from the
                        // map's key set in iteration order.
                        if (jp.co.galsalia.PackeSave.CustomCidrStore.customLists.containsKey(name)) {
                            jp.co.galsalia.PackeSave.CustomCidrStore.customLists.put(name, keys);
                        } else {
                            jp.co.galsalia.PackeSave.CustomCidrStore.customLists.put(name, keys);
                            jp.co.galsalia.PackeSave.CountryCidrFilter.saveStringList(
                                    jp.co.galsalia.PackeSave.CustomCidrStore.prefs, "CUSTOM_CIDR_LIST",
                                    new java.util.ArrayList<>(jp.co.galsalia.PackeSave.CustomCidrStore.customLists.keySet()));
                        }

                        // The cache for this name is cleared and the lists are reloaded only after
                        // both writes, and popBackStack comes last, once everything is stored.
                        jp.co.galsalia.PackeSave.PassRuleMap.PassRule.clearCountryCache(name);
                        jp.co.galsalia.PackeSave.CountryCidrFilter.reloadCustomLists();

                        inst.popBackStack();
                    }
                }

                break;
            }
            case 2: {
                CountryFilterEditFragment.CountryFilterAdapter inst =
                        (CountryFilterEditFragment.CountryFilterAdapter) this.target;

                // The checkbox's view id is used as the adapter position, so each checkbox's id
                // must equal its row index; v must also be a CheckBox or the cast throws.
                int position = v.getId();
                CountryFilterEditFragment.CountryItem item = inst.getItem(position);
                if (item != null) {
                    android.widget.CheckBox cb = (android.widget.CheckBox) v;
                    item.selected = cb.isChecked();
                    // Set only when an existing item's checked state is copied; a null item leaves
                    // the adapter unmarked.
                    inst.dirty = true;
                }

                break;
            }
            case 3: {
                CountryFilterSettingsFragment inst = (CountryFilterSettingsFragment) this.target;

                // Back-stack handling is turned off before the editor is opened.
                inst.host.setBackStackEnabled(false);
                // The editor is opened with argument 0 once the back-stack guard is off. The scroll
                // flag is left set for the fragment to act on later.
                inst.host.navigateTo(CountryFilterEditFragment.class, 0);
                inst.pendingScrollToBottom = true;
                break;
            }
            case 4: {
                FilterSettingsFragment inst = (FilterSettingsFragment) this.target;
                // Same order as kind 3, but for the general filter editor: the back stack is
                // disabled, the editor is opened with 0, and pendingScroll is then set.
                inst.host.setBackStackEnabled(false);
                inst.host.navigateTo(FilterEditFragment.class, 0);
                inst.pendingScroll = true;
                break;
            }
            case 5: {
                LogFragment inst = (LogFragment) this.target;
                // Nothing is cleared here; the OK button's LogDialogClickListener with code 0 does
                // the work, while Cancel uses a shared no-op listener.
                androidx.appcompat.app.AlertDialog.Builder builder
                        = new androidx.appcompat.app.AlertDialog.Builder(inst.getHostActivity());

                builder.setMessage(R.string.log_clear_alert_text);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.ok_button_text, new LogDialogClickListener(inst, 0));
                builder.setNegativeButton(R.string.cancel_button_text, NoOpDialogListener.logDismiss);

                androidx.appcompat.app.AlertDialog dialog = inst.showDialog(builder);
                dialog.show();

                break;
            }
            case 6: {
                StatisticsIOFragment inst = (StatisticsIOFragment) this.target;

                // Kinds 6 and 7 differ only in the message and the cancel listener; both hand the
                // fragment to a DialogClickListener that runs on OK.
                androidx.appcompat.app.AlertDialog.Builder builder
                        = new androidx.appcompat.app.AlertDialog.Builder(inst.activity);
                builder.setMessage(R.string.statistics_clear_alert_text);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.ok_button_text, new DialogClickListener(inst));
                builder.setNegativeButton(R.string.cancel_button_text, NoOpDialogListener.statisticsIoDismiss);

                androidx.appcompat.app.AlertDialog dialog = inst.showDialog(builder);
                dialog.show();

                break;
            }
            default: {
                // Kind 7, and any other value, lands here; only the StatisticsTotalIOFragment
                // constructor sets 7, so the cast holds.
                StatisticsTotalIOFragment inst = (StatisticsTotalIOFragment) this.target;
                androidx.appcompat.app.AlertDialog.Builder builder
                        = new androidx.appcompat.app.AlertDialog.Builder(inst.activity);
                builder.setMessage(R.string.statistics_total_clear_alert_text);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.ok_button_text, new DialogClickListener(inst));
                builder.setNegativeButton(R.string.cancel_button_text, NoOpDialogListener.statisticsTotalAck);

                androidx.appcompat.app.AlertDialog dialog = inst.showDialog(builder);
                dialog.show();

                break;
            }
        }
    }
}
