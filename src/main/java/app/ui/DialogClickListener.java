package app.ui;

import android.content.Context;
import android.content.DialogInterface;

import jp.co.galsalia.PackeSave.Billing.PurchaseLicense;
import jp.co.galsalia.PackeSave.UI.AppListFragment;
import jp.co.galsalia.PackeSave.UI.BaseFragment;
import jp.co.galsalia.PackeSave.UI.BlockListFragment;
import jp.co.galsalia.PackeSave.UI.CountryFilterEditFragment;
import jp.co.galsalia.PackeSave.UI.FilterEditFragment;
import jp.co.galsalia.PackeSave.UI.PassListAdapter;
import jp.co.galsalia.PackeSave.UI.RegistrationFragment;
import jp.co.galsalia.PackeSave.UI.StatisticsIOFragment;
import jp.co.galsalia.PackeSave.UI.StatisticsTotalIOFragment;

/**
 * OK button of a confirmation dialog. Each constructor fixes kind, which chooses the action.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Object target;
    public final int kind;

    public DialogClickListener(StatisticsIOFragment target) {
        this.kind = 0;
        this.target = target;
    }

    public DialogClickListener(StatisticsTotalIOFragment target) {
        this.kind = 1;
        this.target = target;
    }

    public DialogClickListener(PurchaseLicense target) {
        // OK only closes the alert, whose dismissal finishes the activity.
        this.kind = 2;
        this.target = target;
    }

    /** AppListFragment: "register" in the limit dialog opens the registration screen. */
    public DialogClickListener(AppListFragment target) {
        this.kind = 3;
        this.target = target;
    }

    /** The add dialog's limit: ends the prompt, then opens the registration screen. */
    public DialogClickListener(PassListAdapter.RegistrationPromptListener target) {
        this.kind = 4;
        this.target = target;
    }

    /** FilterEditFragment: discards the edit and leaves the editor. */
    public DialogClickListener(FilterEditFragment target) {
        this.kind = 5;
        this.target = target;
    }

    /** CountryFilterEditFragment: discards the edit and leaves the editor. */
    public DialogClickListener(CountryFilterEditFragment target) {
        this.kind = 6;
        this.target = target;
    }

    /** BlockListFragment: "yes" turns to the system's data usage, now and on later taps. */
    public DialogClickListener(BlockListFragment target) {
        this.kind = 7;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: {
                // clears the session statistics
                StatisticsIOFragment inst = (StatisticsIOFragment) this.target;
                if (inst.service != null) {
                    inst.service.clearIOList();
                }
                inst.refreshStatistics();
                break;
            }
            case 1: {
                // clears the totals
                StatisticsTotalIOFragment inst = (StatisticsTotalIOFragment) this.target;
                if (inst.service != null) {
                    inst.service.clearTotalIOList();
                }
                inst.refreshStatistics();
                break;
            }
            case 3:
            case 4: {
                BaseFragment inst;
                if (this.kind == 3) {
                    inst = (AppListFragment) this.target;
                } else {
                    PassListAdapter.RegistrationPromptListener prompt = (PassListAdapter.RegistrationPromptListener) this.target;
                    prompt.onFinish();
                    inst = prompt.adapter.dialogHost;
                }
                inst.host.setBackStackEnabled(false);
                inst.host.navigateTo(RegistrationFragment.class, 0);
                break;
            }
            case 5:
            case 6: {
                ((BaseFragment) this.target).popBackStack();
                break;
            }
            case 7: {
                BlockListFragment inst = (BlockListFragment) this.target;
                inst.activity.getSharedPreferences("packesave_common_settings", Context.MODE_PRIVATE).edit()
                        .putBoolean("PREF_MONITOR_USE_SYSTEM", true).apply();
                inst.openDataUsageSettings();
                break;
            }
        }
    }
}
