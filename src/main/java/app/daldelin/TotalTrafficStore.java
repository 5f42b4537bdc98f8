/*
 * Throttles saving for a counter store kept in total_io_list.db: saveIfDue calls save only when
 * more than 5000 ms have passed since the last save it triggered.
 */
package app.daldelin;

import android.content.Context;

public class TotalTrafficStore extends TetherTrafficCounter {
    public long lastSaveTime;

    public TotalTrafficStore(Context context) {
        super(context, null, "total_io_list.db", true);
    }

    @Override
    public synchronized void reset() {
        super.reset();
    }

    public synchronized void saveIfDue() {
        long now = System.currentTimeMillis();
        long diff = now - this.lastSaveTime;
        if (diff > 5000) {
            this.save();
            this.lastSaveTime = now;
        }
    }
}
