package jp.co.galsalia.PackeSave.UI;

import android.content.Context;

import app.daldelin.DebugLog;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base fragment that attaches itself to its host activity in onAttach and detaches in onDetach. The
 * service and result callbacks default to no-ops and handleBackPress defaults to false, so
 * subclasses override only what they need.
 */
public abstract class BlockerBaseFragment extends androidx.preference.PreferenceFragmentCompat implements ServiceEventListener {
    public int fragmentId;
    public HostCallbacks serviceInterface;
    public FragmentHost fragmentHost;
    public AppCompatActivity activityHost;

    public BlockerBaseFragment() {
        this.fragmentHost = null;
        this.activityHost = null;
        this.fragmentId = 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host is not an AppCompatActivity, nothing is attached: the host fields stay null and
        // fragmentId stays 0.
        if (!(context instanceof AppCompatActivity)) {
            DebugLog.log(true, this, "Fragment caller is not Activity!");
            return;
        }
        this.activityHost = (AppCompatActivity) context;
        try {
            this.fragmentHost = (FragmentHost) this.activityHost;
            this.fragmentHost.attachFragment(this);
            // A tag, when set, must be a decimal integer. It becomes the request code that
            // getRequestCode returns.
            final String tag = getTag();
            if (tag != null) {
                this.fragmentId = Integer.parseInt(tag);
            }
        } catch (ClassCastException ignored) {
            // If the activity is not a FragmentHost, nothing was registered, so onDetach skips the
            // detach.
            this.fragmentHost = null;
        }
        try {
            // serviceInterface stays null if the activity does not implement HostCallbacks, so
            // users must null-check it.
            this.serviceInterface = (HostCallbacks) this.activityHost;
        } catch (ClassCastException ignored) {
            DebugLog.log(false, this, "NetBlockerServiceInterface not implement in activity=" + this.activityHost);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Detach only if onAttach managed to attach this fragment.
        if (this.fragmentHost != null)
            this.fragmentHost.detachFragment(this);
    }

    @Override
    public int getRequestCode() {
        return this.fragmentId;
    }

    @Override
    public void onServiceConnected() {
        // do nothing
    }

    @Override
    public void onServiceDisconnected() {
        // do nothing
    }

    @Override
    public boolean handleBackPress() {
        return false;
    }

    @Override
    public void onResultReceived(int requestCode, boolean[] resultCodes) {
        // do nothing
    }

    @Override
    public void onStatusUpdated() {
        // do nothing
    }
}
