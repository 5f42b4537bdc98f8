/*
 * Holds the adapter, the dialog title view and the result callback of one add dialog;
 * showAddDialog stores it in AddSelectAdapter.callback, typed as AddDialogListener.
 */
package jp.co.galsalia.PackeSave.UI;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

public final class AddDialogCallback implements PassListAdapter.AddDialogListener
{
    public final PassListAdapter owner;
    public final View view;
    public final PassListAdapter.ResultCallback listener;

    public AddDialogCallback(
        PassListAdapter owner,
        View view,
        PassListAdapter.ResultCallback listener,
        AlertDialog dialog
    ) {
        this.owner = owner;
        this.view = view;
        this.listener = listener;
    }
}
