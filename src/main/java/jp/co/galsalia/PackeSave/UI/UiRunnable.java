/*
 * Runs one of three deferred actions chosen by kind. Kind 0 reposts itself as kind 1 on the
 * activity's UI thread, and kind 1 starts the intent from the fragment. Any other kind delivers a
 * background task's outcome; the task constructor always uses kind 2.
 */
package jp.co.galsalia.PackeSave.UI;

import android.content.Intent;

import app.daldelin.AsyncTask;

public final class UiRunnable implements Runnable {

    public final Object target;
    public final Object payload;
    public final int kind;

    public UiRunnable(AsyncTask.BackgroundTask target, Object payload) {
        kind = 2;
        this.target = target;
        this.payload = payload;
    }

    public UiRunnable(AppListFragment target, Intent payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    // 同じインテントを UI スレッドで処理し直す
    private final void postToUiThread(AppListFragment target, Intent payload) {
        target.activity.runOnUiThread(
            new UiRunnable(target, payload, 1)
        );
    }

    // インテントをフラグメントに渡す
    private final void startIntent(AppListFragment target, Intent payload) {
        target.startActivity(payload);
    }

    // バックグラウンド処理のUI向け実行
    private final void doHandle(AsyncTask.BackgroundTask target, Object payload) {
        final AsyncTask outer = target.outer;
        // A cancelled task gets onCancelled and its payload is dropped; otherwise the payload goes
        // to onPostExecute.
        if (!outer.cancelled)
        {
            outer.onPostExecute(payload);
        }
        else
        {
            outer.onCancelled();
        }
    }

    @Override
    public final void run() {

        switch (kind)
        {
            case 0:
            postToUiThread((AppListFragment) target, (Intent) payload);
            break;

            case 1:
            startIntent((AppListFragment) target, (Intent) payload);
            break;

            default:
            doHandle((AsyncTask.BackgroundTask) target, payload);
            break;
        }
    }
}
