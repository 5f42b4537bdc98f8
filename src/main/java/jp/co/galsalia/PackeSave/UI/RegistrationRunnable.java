/*
 * With action 0 it posts a copy of itself with action 1 to the fragment's UI thread, and any other
 * action pops the fragment's back stack, so a run started elsewhere ends with the pop on the UI
 * thread.
 */
package jp.co.galsalia.PackeSave.UI;

public final class RegistrationRunnable implements Runnable {
    public final int action;
    public final RegistrationFragment fragment;

    public RegistrationRunnable(final RegistrationFragment rf, final int mode) {
        action = mode;
        fragment = rf;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                fragment.activity.runOnUiThread(new RegistrationRunnable(fragment, 1));
                break;
            default:
                fragment.popBackStack();
                break;
        }
    }
}
