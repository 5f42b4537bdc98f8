package app.ui;

import android.content.DialogInterface;

import jp.co.galsalia.PackeSave.Billing.PurchaseLicense;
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

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: {
                // IO 統計をクリア
                StatisticsIOFragment inst = (StatisticsIOFragment) this.target;
                if (inst.service != null) {
                    inst.service.clearCache();
                }
                inst.refreshStatistics();
                break;
            }
            case 1: {
                // 累計統計をクリア
                StatisticsTotalIOFragment inst = (StatisticsTotalIOFragment) this.target;
                if (inst.service != null) {
                    inst.service.onStop2();
                }
                inst.refreshStatistics();
                break;
            }
        }
    }
}
