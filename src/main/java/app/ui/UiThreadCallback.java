package app.ui;

import jp.co.galsalia.PackeSave.Activity.MainActivity;

public final class UiThreadCallback implements jp.co.galsalia.PackeSave.PassList.InitCallback {
    public final MainActivity activity;
    public final String message;
    public final boolean flag;

    public UiThreadCallback(MainActivity activity, String message, boolean flag) {
        this.activity = activity;
        this.message = message;
        this.flag = flag;
    }

    @Override
    public final void onInitialized() {
        // onInitialized may run on any thread. runOnUiThread makes restartWithAction run on the UI
        // thread, or runs it at once if already there.
        this.activity.runOnUiThread(new ActivityCallRunnable(this.activity, this.message, this.flag));
    }
}
