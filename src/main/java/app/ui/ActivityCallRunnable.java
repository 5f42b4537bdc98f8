/*
 * Wraps one restartWithAction call on a MainActivity, with its message and flag fixed when built,
 * as a Runnable; UiThreadCallback hands it to runOnUiThread.
 */
package app.ui;

import jp.co.galsalia.PackeSave.Activity.MainActivity;

public final class ActivityCallRunnable implements Runnable {
    public final MainActivity activity;
    public final String message;
    public final boolean flag;

    public ActivityCallRunnable(MainActivity activity, String message, boolean flag) {
        this.activity = activity;
        this.message = message;
        this.flag = flag;
    }

    @Override
    public final void run() {
        this.activity.restartWithAction(this.message, this.flag);
    }
}
