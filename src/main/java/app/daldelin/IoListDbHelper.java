/*
 * A TrafficStatsStore opened on the database file packesave_io_list.db.
 */
package app.daldelin;

import android.content.Context;

public class IoListDbHelper extends TrafficStatsStore {
    public IoListDbHelper(final Context context) {
        super(context,"packesave_io_list.db");
    }
}
