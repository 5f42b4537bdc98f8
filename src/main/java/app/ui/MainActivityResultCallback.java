/*
 * Receives activity results for the main screen and dispatches them by kind. Kind 0 may finish the
 * activity for a restart. Kind 1 starts blocking through requestBlocking(true, false) on RESULT_OK
 * and otherwise turns blocking off. Every other kind always turns blocking off and sends a policy
 * call to the bound service. Every path calls notifyUiThread except a successful kind 1.
 */
package app.ui;

import android.os.RemoteException;

import app.daldelin.DebugLog;
import jp.co.galsalia.PackeSave.Activity.MainActivityInternal;

/**
 * ActivityResult を受け取る activity result callback.
 */
public final class MainActivityResultCallback implements androidx.activity.result.ActivityResultCallback {
    public final MainActivityInternal activity;
    public final int kind;

    public MainActivityResultCallback(MainActivityInternal activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object resultObj) {
        switch (this.kind) {
            case 0: {
                androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) resultObj;
                // getData is checked for null because a result may carry no Intent; only a RESTART
                // extra of true sets restartRequested and finishes the activity, and
                // notifyUiThread still runs afterwards.
                if (result.getData() != null
                        && result.getData().getBooleanExtra("RESTART", false)) {
                    activity.restartRequested = true;
                    activity.finish();
                }
                activity.notifyUiThread();
                break;
            }
            case 1: {
                androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) resultObj;
                if (result.getResultCode() != android.app.Activity.RESULT_OK) {
                    activity.setBlockingService(false);
                    activity.notifyUiThread();
                } else {
                    activity.requestBlocking(true, false);
                }
                break;
            }
            default: {
                androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) resultObj;
                activity.setBlockingService(false);
                try {
                    // The policy call is made only while the service is bound and non-null; a
                    // RemoteException is logged and does not stop notifyUiThread.
                    if (activity.serviceBound && activity.blockerService != null) {
                        activity.blockerService.setPolicy(103, 0);
                    }
                } catch (RemoteException e) {
                    DebugLog.log(true, activity,
                            "onActivityResult(),Service communication error.\n" + e);
                }
                activity.notifyUiThread();
                break;
            }
        }
    }
}
