/*
 * Passes an int value, fixed at construction, to one of three receivers chosen by the constructor.
 * Kind 0 sends the value together with the blocker service's flags to every ServiceEventListener
 * fragment. Kind 1 drives the progress dialog of a country data loader. Any other kind forwards
 * the value to AsyncTask.onProgressUpdate.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.RemoteException;

import java.util.List;

import app.daldelin.AsyncTask;
import jp.co.galsalia.PackeSave.Activity.MainActivityInternal;
import jp.co.galsalia.PackeSave.CountryCidrFilter;
import jp.co.galsalia.PackeSave.R;
import jp.co.galsalia.PackeSave.UI.ServiceEventListener;

public final class TaskRunnable implements Runnable {
    public final Object target;
    public final int kind;
    /**
     * The meaning depends on kind: a result code for kind 0, a progress stage for kind 1, and a
     * progress value otherwise.
     */
    public final int value;

    public TaskRunnable(MainActivityInternal target, int value) {
        this.kind = 0;
        this.target = target;
        this.value = value;
    }

    public TaskRunnable(CountryCidrFilter.CountryDataLoader target, int value) {
        this.kind = 1;
        this.target = target;
        this.value = value;
    }

    public TaskRunnable(AsyncTask target, int value) {
        this.kind = 2;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivityInternal inst = (MainActivityInternal) this.target;
                boolean[] flags = null;
                // flags stays null when the service is absent or the remote call fails; the
                // listeners are still called, with null.
                if (inst.blockerService != null) {
                    try {
                        flags = inst.blockerService.getFlags();
                    } catch (RemoteException e) {
                        // 取得できなければ null のまま
                    }
                }
                List<androidx.fragment.app.Fragment> fragments = inst.fragments;
                if (fragments != null) {
                    for (androidx.fragment.app.Fragment fragment : fragments) {
                        if (fragment instanceof ServiceEventListener) {
                            ((ServiceEventListener) fragment).onResultReceived(this.value, flags);
                        }
                    }
                }
                break;
            }
            case 1: {
                CountryCidrFilter.CountryDataLoader inst =
                        (CountryCidrFilter.CountryDataLoader) this.target;
                Context ctx = inst.contextRef.get();
                // If the Context is no longer available, no dialog is created, changed or
                // dismissed.
                if (ctx == null) {
                    break;
                }
                // 0 creates and shows a non-cancelable spinner, 100 dismisses it, and any other
                // value only changes the message of an existing dialog. For example, the values 0,
                // 50 and 100 show the download message, switch to the update message, then close
                // the dialog.
                if (this.value == 0) {
                    inst.progressDialog = new ProgressDialog(ctx);
                    inst.progressDialog.setCancelable(false);
                    inst.progressDialog.setMessage(ctx.getString(R.string.start_download_contry_list));
                    inst.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    inst.progressDialog.show();
                } else if (this.value == 100) {
                    if (inst.progressDialog != null) {
                        inst.progressDialog.dismiss();
                        // Clearing the field means a later 100 or intermediate value finds no
                        // dialog and does nothing.
                        inst.progressDialog = null;
                    }
                } else if (inst.progressDialog != null) {
                    inst.progressDialog.setMessage(ctx.getString(R.string.start_update_contry_list));
                }
                break;
            }
            default: {
                AsyncTask inst = (AsyncTask) this.target;
                inst.onProgressUpdate(this.value);
                break;
            }
        }
    }
}
