/*
 * Handles dialog buttons for LogFragment in two modes. Mode 0 clears the block log through the
 * service when one is bound, and refreshes the list even when none is. Any other mode disables the
 * back stack and opens RegistrationFragment in container 0.
 */
package jp.co.galsalia.PackeSave.UI;

import android.content.DialogInterface;

public final class LogDialogClickListener implements DialogInterface.OnClickListener {

	public final LogFragment fragment;
    public final int mode;

	public LogDialogClickListener(LogFragment ins, int mode) {
        this.mode = mode;
		fragment = ins;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	    switch (mode) {
	        case 0:
                LogFragment other = fragment;
                HostCallbacks callbacks = other.service;
                if (callbacks != null) {
                    callbacks.clearBlockLogList();
                }
                other.refreshList();
                break;
            default:
                FragmentHost fragmentHost = fragment.host;
                fragmentHost.setBackStackEnabled(false);
                fragmentHost.navigateTo(RegistrationFragment.class, 0);
                break;
        }
	}
}
