/*
 * Clears a fragment's popupWindow field when that fragment's popup closes. Each constructor
 * overload fixes mode to match its argument type: LogLongClickListener gives 0,
 * StatisticsItemLongClickListener gives 1 and StatisticsLongClickListener gives 2. onDismiss()
 * casts target back according to that mode, and because both fields are final the pairing cannot
 * change after construction.
 */
package jp.co.galsalia.PackeSave.UI;

import android.widget.PopupWindow;

public final class PopupDismissListener implements PopupWindow.OnDismissListener {
    public final int mode;
    public final Object target;

    @Override
    public final void onDismiss() {
        int currentMode = this.mode;
        switch (currentMode) {
            case 0:
                // Mode 0 clears LogFragment.popupWindow, mode 1 StatisticsIOFragment.popupWindow, and
                // the rest StatisticsTotalIOFragment.popupWindow.
                LogLongClickListener listener = (LogLongClickListener) this.target;
                listener.fragment.popupWindow = null;
                break;
            case 1:
                StatisticsItemLongClickListener itemListener = (StatisticsItemLongClickListener) this.target;
                itemListener.fragment.popupWindow = null;
                break;
            default:
                // Mode 2 reaches this default branch.
                StatisticsLongClickListener statisticsListener = (StatisticsLongClickListener) this.target;
                statisticsListener.statisticsFragment.popupWindow = null;
                break;
        }

    }

    public PopupDismissListener(StatisticsItemLongClickListener adp) {
        this.mode = 1;
        this.target = adp;
    }

    public PopupDismissListener(StatisticsLongClickListener adp) {
        this.mode = 2;
        this.target = adp;
    }

    public PopupDismissListener(LogLongClickListener listener) {
        this.mode = 0;
        this.target = listener;
    }
}
