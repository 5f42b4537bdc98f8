/*
 * Runs one of three UI actions, chosen by the constructor. Kind 0 tells every fragment that
 * implements ServiceEventListener that the service connected. Kind 1 runs an AsyncTask's
 * onPreExecute. Any other kind requests layout on a HorizontalListView. run casts target back
 * according to kind.
 */
package app.ui;

import app.daldelin.AsyncTask;
import jp.co.galsalia.PackeSave.Activity.MainActivityInternal;
import jp.co.galsalia.PackeSave.UI.HorizontalListView;
import jp.co.galsalia.PackeSave.UI.ServiceEventListener;

public final class RefreshRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public RefreshRunnable(MainActivityInternal target) {
        this.kind = 0;
        this.target = target;
    }

    public RefreshRunnable(AsyncTask target) {
        this.kind = 1;
        this.target = target;
    }

    public RefreshRunnable(HorizontalListView target) {
        this.kind = 2;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivityInternal inst = (MainActivityInternal) this.target;
                // inst.fragments must be non-null when this runs, because it is iterated directly.
                for (androidx.fragment.app.Fragment fragment : inst.fragments) {
                    if (fragment instanceof ServiceEventListener) {
                        ((ServiceEventListener) fragment).onServiceConnected();
                    }
                }
                break;
            }
            case 1: {
                AsyncTask inst = (AsyncTask) this.target;
                // onPreExecute runs on whatever thread this Runnable is posted to.
                inst.onPreExecute();
                break;
            }
            default: {
                HorizontalListView inst = (HorizontalListView) this.target;
                inst.requestLayout();
                break;
            }
        }
    }
}
