/*
 * Handles the positive buttons of the two add dialogs and turns the ticked choices into pass-list
 * entries for a RegistrationPromptListener. Kind 0 serves the first selection dialog. It collects
 * the ticked rows and re-keys any entry that belongs to another filter to this adapter's
 * filterTag. It then either reports the result at once or opens a confirmation dialog. That
 * dialog's "Add only" button builds a kind 1 listener, which drops each entry whose uid is already
 * listed and reports the rest. Both paths cast the callback, so it must be a
 * RegistrationPromptListener.
 */
package jp.co.galsalia.PackeSave.UI;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Iterator;

import jp.co.galsalia.PackeSave.PassList;
import jp.co.galsalia.PackeSave.UI.PassListAdapter.RegistrationPromptListener;
import jp.co.galsalia.PackeSave.R;

public final class AddChoiceClickListener implements DialogInterface.OnClickListener {

    /**
     * Holds the adapter for kind 0 or the candidate entry list for kind 1, so what first and
     * second hold depends on kind.
     */
    public final Object first;
    public final Object second;
    public final PassListAdapter.ResultCallback target;
    /**
     * 0 for the selection dialog and 1 for the "Add only" choice; onClick treats any value other
     * than 0 the same as 1.
     */
    public final int kind;

    public AddChoiceClickListener(
        PassListAdapter first,
        PassListAdapter.AddSelectAdapter second,
        PassListAdapter.ResultCallback target
    ) {
        kind = 0;
        this.first = first;
        this.second = second;
        this.target = target;
    }

    public AddChoiceClickListener(
        ArrayList first,
        ArrayList second,
        PassListAdapter.ResultCallback target
    ) {
        kind = 1;
        this.first = first;
        this.second = second;
        this.target = target;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        switch ( kind )
        {
            default:
            {
                // Keeps each entry of remaining whose uid appears nowhere in passed; for example,
                // remaining uids 10, 11 and 12 with passed uid 11 give results 10 and 12.
                final ArrayList remaining = (ArrayList) first;
                final ArrayList passed = (ArrayList) second;
                final PassListAdapter.ResultCallback callback = this.target;
                final ArrayList<PassList.PassEntry> results = new ArrayList<PassList.PassEntry>();
                for ( final PassList.PassEntry one : (ArrayList<PassList.PassEntry>) remaining )
                {
                    boolean alreadyAdded = false;
                    final Iterator<PassList.PassEntry> i2 = passed.iterator();
                    while ( i2.hasNext() )
                    {
                        final PassList.PassEntry two = i2.next();
                        int one_uid = one.uid;
                        int two_uid = two.uid;
                        if ( one_uid == two_uid )
                        {
                            alreadyAdded = true;
                        }
                    }
                    if ( !alreadyAdded )
                    {
                        results.add(one);
                    }
                }
                final boolean nothingToAdd = results.isEmpty();
                // An empty result ends the prompt with onFinish only, while a non-empty one goes
                // to onAdded alone, which re-enables the button and clears busy itself.
                if(nothingToAdd) {
                    ((RegistrationPromptListener) callback).onFinish();
                }
                else
                {
                    ((RegistrationPromptListener) callback).onAdded(results);
                }
                break;
            }

            case 0:
            {
                final PassListAdapter adapter = (PassListAdapter) first;
                final PassListAdapter.AddSelectAdapter selectAdapter = (PassListAdapter.AddSelectAdapter) second;
                final PassListAdapter.ResultCallback callback = this.target;
                final ArrayList<PassList.PassEntry> result = new ArrayList<PassList.PassEntry>();
                final ArrayList<PassList.PassEntry> overrideFilterList = new ArrayList<PassList.PassEntry>();
                final int count = selectAdapter.getCount();
                for(int i = 0; i < count; i++)
                {
                    if(selectAdapter.checked[i])
                    {
                        final PassList.PassEntry entry = (PassList.PassEntry) selectAdapter.getItem(i);
                        // An entry that carries another filter's key is replaced by a copy with
                        // the same port and uid but this adapter's filterTag, and the original is
                        // kept in overrideFilterList for the confirmation step.
                        if ( !entry.matchesKey(adapter.filterTag) )
                        {
                            overrideFilterList.add(entry);
                            PassList.PassEntry diff = new PassList.PassEntry(entry.dPort, entry.uid, adapter.filterTag);
                            result.add(diff);
                        }
                        else
                        {
                            result.add(entry);
                        }
                    }
                }
                // Re-keyed entries need a choice: OK removes the originals and then adds, Add only
                // adds just the entries not already listed, and both Cancel and back go to cancel
                // listeners with mode 1.
                if(overrideFilterList.size() > 0)
                {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(adapter.context);
                    String message = adapter.context.getString(R.string.add_check_dialog_text);
                    builder.setMessage(message);
                    builder.setCancelable(true);
                    // "OK"
                    builder.setPositiveButton(R.string.ok_button_text, new PassRemoveClickListener(adapter, overrideFilterList, callback, result));
                    // "Cancel"
                    builder.setNeutralButton(R.string.cancel_button_text, new CancelClickListener(callback, 1));
                    // "Add only"
                    builder.setNegativeButton(R.string.add_only_button_text, new AddChoiceClickListener(result, overrideFilterList, callback));
                    builder.setOnCancelListener(new CancelListener(callback, 1));
                    // The host builds the dialog from the builder, and show is still called here.
                    final AlertDialog confirmDialog = adapter.dialogHost.showDialog(
                        builder
                    );
                    confirmDialog.show();
                }
                else
                {
                    // With no conflicts the result goes straight to onAdded and then onFinish,
                    // even when nothing was ticked and the list is empty.
                    final RegistrationPromptListener registrationPrompt = (RegistrationPromptListener) callback;
                    registrationPrompt.onAdded(result);
                    registrationPrompt.onFinish();
                }
            break;
            }

        }
    }

}
