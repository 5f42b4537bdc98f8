package app.ui;

import jp.co.galsalia.PackeSave.Activity.MainActivity;

/**
 * Runs restartWithAction with the action and restart flag captured at construction.
 * UiThreadCallback posts it to the UI thread.
 */
public final class ActivityCallRunnable implements Runnable {
    public final MainActivity activity;
    public final String action;
    public final boolean restart;

    public ActivityCallRunnable(MainActivity activity, String action, boolean restart) {
        this.activity = activity;
        this.action = action;
        this.restart = restart;
    }

    @Override
    public final void run() {
        this.activity.restartWithAction(this.action, this.restart);
    }
}
