package app.ui;

import jp.co.galsalia.PackeSave.Activity.MainActivity;

public final class UiThreadCallback implements jp.co.galsalia.PackeSave.PassList.InitCallback {
    public final MainActivity activity;
    public final String action;
    public final boolean restart;

    public UiThreadCallback(MainActivity activity, String action, boolean restart) {
        this.activity = activity;
        this.action = action;
        this.restart = restart;
    }

    @Override
    public final void onInitialized() {
        // onInitialized may run on any thread. runOnUiThread makes restartWithAction run on the UI
        // thread, or runs it at once if already there.
        this.activity.runOnUiThread(new ActivityCallRunnable(this.activity, this.action, this.restart));
    }
}
