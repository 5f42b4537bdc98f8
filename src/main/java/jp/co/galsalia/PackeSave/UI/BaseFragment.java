/*
 * Gives each hosted screen a shared lifecycle: onAttach() binds the activity, casts it to
 * FragmentHost and HostCallbacks, registers the fragment with the host and derives containerId
 * from the fragment tag. Subclasses use host for navigation and getPassList() for the service's
 * list. They create dialogs through showDialog() so the one stored dialog can be closed later.
 * onDetach() unregisters the fragment from the host, and the ServiceEventListener callbacks and
 * handleBackPress() are empty defaults for subclasses to override.
 */
package jp.co.galsalia.PackeSave.UI;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.appcompat.app.AppCompatActivity;
import jp.co.galsalia.PackeSave.PassList;
import app.daldelin.DebugLog;

/**
 * Base for screens hosted by an AppCompatActivity. It keeps its one AlertDialog so onDetach() and
 * onHiddenChanged() can dismiss it.
 */
public abstract class BaseFragment extends Fragment implements ServiceEventListener {
    public FragmentHost host = null;
    public HostCallbacks service = null;
    public AppCompatActivity activity = null;
    public int containerId = 0;
    public AlertDialog dialog = null;

    /**
     * Only creates the dialog, so callers must call show() on the result. Storing it replaces any
     * earlier reference without dismissing that dialog.
     */
    public AlertDialog showDialog(AlertDialog.Builder builder) {
        return dialog = builder.create();
    }

    @Override
    public int getRequestCode() {
        // Holds 0 unless onAttach() parsed a non-null tag after a successful host cast.
        return containerId;
    }

    public PassList getPassList() {
        // Null when the activity does not implement HostCallbacks.
        return service != null ? service.getAppFilter() : null;
    }

    public void popBackStack() {
        if (activity != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            if (fragmentManager != null) {
                fragmentManager.popBackStack();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A context that is not an activity is logged and skipped, leaving host, service and
        // activity as they were.
        if (!(context instanceof AppCompatActivity)) {
            DebugLog.log(true, this, "Fragment caller is not Activity!");
            return;
        }

        activity = (AppCompatActivity) context;
        dialog = null;

        try {
            // If this cast fails, attachFragment() and the tag parsing are both skipped, so
            // containerId keeps its value.
            host = (FragmentHost) activity;
            host.attachFragment(this);
            if (getTag() != null) {
                // When non-null, the tag must hold a decimal integer; a NumberFormatException is
                // not caught here.
                containerId = Integer.parseInt(getTag());
            }
        } catch (ClassCastException ignoredHost) {
            host = null;
        }

        try {
            service = (HostCallbacks) activity;
        } catch (ClassCastException ignoredService) {
            service = null;
            DebugLog.log(false, this, "NetBlockerServiceInterface not implement in activity=" + activity);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        View view = getView();
        ViewGroup vg;
        if (view instanceof ViewGroup) {
            vg = (ViewGroup) view;
        } else {
            vg = null;
        }
        if (vg != null) {
            int i;
            // Clears the background of direct children only; deeper descendants keep theirs.
            for (i = 0; i < vg.getChildCount(); ++i) {
                View v = vg.getChildAt(i);
                v.setBackgroundResource(0);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes the attachFragment() registration made in onAttach().
        if (host != null) {
            host.detachFragment(this);
        }
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
            }
        }
    }

    @Override
    public void onServiceConnected() {
    }

    @Override
    public void onServiceDisconnected() {
    }

    @Override
    public void onStatusUpdated() {
    }

    @Override
    public void onResultReceived(int status, boolean[] results) {
    }

    @Override
    public boolean handleBackPress() {
        // Returning false reports that this fragment did not consume the back press.
        return false;
    }
}
