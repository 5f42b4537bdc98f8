/*
 * Declares what a host supplies to UI code: getters for a BlockLogStore, PassList, IoListDbHelper,
 * TetherTrafficCounter and TotalTrafficStore, plus refresh, reload, cache-clearing, lifecycle and
 * progress methods.
 */
package jp.co.galsalia.PackeSave.UI;

import app.daldelin.BlockLogStore;
import app.daldelin.IoListDbHelper;
import app.daldelin.TetherTrafficCounter;
import app.daldelin.TotalTrafficStore;
import jp.co.galsalia.PackeSave.PassList;

public interface HostCallbacks {

    BlockLogStore getSettings();
    PassList getAppFilter();
    IoListDbHelper getStore();
    TetherTrafficCounter getDialogState(boolean clearTimer);
    TotalTrafficStore getNotificationState();
    void refresh();
    void reload();
    void clearCache();
    void onResume2();
    void onStop2();
    void showProgress();
    void hideProgress();
}
