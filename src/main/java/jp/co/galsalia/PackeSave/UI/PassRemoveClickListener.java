/*
 * Handles the OK button of the conflict confirmation. It removes from appFilter the existing
 * entries that the re-keyed copies replace, then reports the re-keyed list to the prompt. For each
 * entry in passes, it deletes the first list item with the same uid while holding the write lock.
 * The report goes to onAdded even when a concurrent modification cut the removal loop short.
 */
package jp.co.galsalia.PackeSave.UI;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

import app.daldelin.DebugLog;
import jp.co.galsalia.PackeSave.PassList;
import jp.co.galsalia.PackeSave.UI.PassListAdapter.RegistrationPromptListener;

public final class PassRemoveClickListener implements DialogInterface.OnClickListener {

    public final ArrayList passes;
    public final PassListAdapter owner;
    public final ArrayList results;
    public final PassListAdapter.ResultCallback listener;

    public PassRemoveClickListener(
        PassListAdapter owner,
        ArrayList passes,
        PassListAdapter.ResultCallback listener,
        ArrayList results
    ) {
        this.owner = owner;
        this.passes = passes;
        this.listener = listener;
        this.results = results;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final AppListAdapter adapter = owner;
        final ArrayList passEntries = this.passes;
        final PassListAdapter.ResultCallback callback = this.listener;
        final ArrayList addedList = this.results;
        final PassList appFilter = adapter.appFilter;
        appFilter.setWriteLock(true);
        try
        {
            for ( Iterator iter = passEntries.iterator(); iter.hasNext(); )
            {
                final PassList.PassEntry entry = (PassList.PassEntry) iter.next();
                // The size is read again for each entry, because a removal in the previous round
                // shortened the list.
                final int size = appFilter.size();
                for ( int i = 0; i < size; i++ )
                {
                    final PassList.PassEntry item = appFilter.get(i);
                    int uid = item.uid;
                    int pass_uid = entry.uid;
                    if (uid == pass_uid)
                    {
                        appFilter.remove(
                            i
                        );
                        // Only the first match per uid is removed, and stopping here keeps the
                        // index loop within the shortened list.
                        break;
                    }
                }
            }
        }
        catch (ConcurrentModificationException ex)
        {
            DebugLog.log(false, appFilter, "passList is modifing now.");
        }
        finally
        {
            appFilter.setWriteLock(false);
        }
        final RegistrationPromptListener registrationPrompt = (RegistrationPromptListener) callback;
        // Adds the replacement entries through the adapter's listener, which also saves the list
        // and clears busy.
        registrationPrompt.onAdded(addedList);
    }

}
