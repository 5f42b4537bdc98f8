/*
 * Runs a subclass's doInBackground on a new worker thread and hands its progress and result to the
 * main thread. execute submits a BackgroundTask to a one-thread executor. Its run posts a
 * RefreshRunnable, reports 0 and 100 percent through publishProgress, then posts a UiRunnable with
 * the result, which is null when the work threw a RuntimeException. The cancelled flag, set on the
 * worker thread, stops later progress posts.
 */
package app.daldelin;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.galsalia.PackeSave.UI.UiRunnable;
import app.ui.RefreshRunnable;
import app.ui.TaskRunnable;

public abstract class AsyncTask<TI, TO>{
    /**
     * Posts made from the worker thread run on the main thread, in the order they were posted.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean cancelled = false;
    /**
     * Each call creates a new single-thread executor.
     * It is shut down at once, so its thread ends with the task.
     */
    public final void execute(final TI input){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new BackgroundTask(input));
        executor.shutdown();
    }

    /**
     * May be called from doInBackground on the worker thread; once cancelled is set, nothing is
     * posted.
     */
    public final void publishProgress(final int percent){
        if (!cancelled)
            mainHandler.post(new TaskRunnable(this, percent));
    }
    public class ResultCallable implements Callable<TO> {
        public final TI input;

        public ResultCallable(TI input) {
            this.input = input;
        }

        @Override
        public TO call() {
            return doInBackground(input);
        }
    }
    public abstract void onPreExecute();
    public abstract TO doInBackground(final TI input);
    public void onProgressUpdate(final int percent) {}
    public abstract void onPostExecute(final TO result);
    public void onCancelled(){}
    public void disp_cancel(){}

    public class BackgroundTask implements Runnable{
        public final TI input;
        public final AsyncTask<TI, TO> outer = AsyncTask.this;
        public BackgroundTask(TI input){
            this.input = input;
        }
        @Override
        public void run() {
            mainHandler.post(new RefreshRunnable(AsyncTask.this));
            publishProgress(0);
            // Stays null when doInBackground throws.
            TO result = null;
            // work that throws sets cancelled, so onCancelled runs in place of onPostExecute
            try {
                result = doInBackground(input);
            } catch (RuntimeException e) {
                cancelled = true;
            }
            // Posts nothing when the catch above has set cancelled.
            publishProgress(100);
            mainHandler.post(new UiRunnable(this,result));
        }
    }
}
