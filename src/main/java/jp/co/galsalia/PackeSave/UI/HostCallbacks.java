package jp.co.galsalia.PackeSave.UI;

import app.daldelin.BlockLogStore;
import app.daldelin.IoListDbHelper;
import app.daldelin.TetherTrafficCounter;
import app.daldelin.TotalTrafficStore;
import jp.co.galsalia.PackeSave.PassList;

/**
 * Contract a host implements for its fragments. getSystemIOList takes a flag and returns a
 * TetherTrafficCounter.
 */
public interface HostCallbacks {

    BlockLogStore getBlockLogList();
    PassList getAppFilter();
    IoListDbHelper getIOList();
    TetherTrafficCounter getSystemIOList(boolean save);
    TotalTrafficStore getTotalIOList();
    void mergeTotalIOList();
    void saveIOList();
    void clearIOList();
    void clearSystemIOList();
    void clearTotalIOList();
    void clearBlockLogList();
    void saveBlockLogList();
}
