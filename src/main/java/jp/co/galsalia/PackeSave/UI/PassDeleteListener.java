/*
 * Runs when the user confirms a delete: finds the pass list entry whose uid equals passId, removes
 * it, saves the list and notifies its listeners. Kind 0 comes from the per-item statistics screen
 * and kind 1 from the total screen; the branches differ only in which fragment is passed to
 * DebugLog. The search holds the list's read lock, and the lock is released in finally before
 * removeEntry is called.
 */
package jp.co.galsalia.PackeSave.UI;

import android.content.DialogInterface;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

import app.daldelin.DebugLog;
import jp.co.galsalia.PackeSave.PassList;
import jp.co.galsalia.PackeSave.PassList.PassEntry;

/**
 * Removes the entry of the given uid from the pass list and saves it.
 */
public final class PassDeleteListener implements DialogInterface.OnClickListener{

	public final int kind;
	public final Object owner;
	public final PassList passList;
	/**
	 * Uid matched against PassEntry.uid during the search.
	 */
	public final int passId;

    // statisticsIO
	public PassDeleteListener(StatisticsItemLongClickListener itemListener, PassList passList, int passId){
		this.kind = 0;
		owner = itemListener;
		this.passList = passList;
		this.passId = passId;
	}

    // statisticsAllIO
    public PassDeleteListener(StatisticsLongClickListener statisticsListener, PassList passList, int passId){
        this.kind = 1;
        this.owner = statisticsListener;
        this.passList = passList;
        this.passId = passId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final int passId;
        StatisticsIOFragment fragment;
        StatisticsTotalIOFragment totalFragment;
        PassList passList;
        PassEntry finalEntry;

        switch(kind){
        case 0:
            StatisticsItemLongClickListener itemListener = (StatisticsItemLongClickListener)owner;
            passList = this.passList;
            passId = this.passId;
            fragment = itemListener.fragment;

            // The read lock covers only the scan; finally releases it on break, on normal end and
            // on exception.
            passList.setReadLock(true);
            int uid = passId;
            finalEntry = null;
            try {
                Iterator<PassEntry> iterator =
                        passList.iterator();
                while(iterator.hasNext()){
                    PassEntry element = iterator.next();
                    // Only the first entry with a matching uid is taken; any later entry with the
                    // same uid stays in the list.
                    if(uid == element.uid){
                        finalEntry = element;
                        break;
                    }
                }
            }catch(ConcurrentModificationException e){
                DebugLog.log(false, fragment, "passList is modifing now.");
            }finally{
                passList.setReadLock(false);
            }

            // Removal happens after the read lock is released.
            if(finalEntry != null){
                passList.removeEntry(finalEntry);
            }
            // Saving and notifying run even when no entry matched, so listeners refresh either
            // way.
            passList.savePassList();
            passList.notifyListeners();
            break;
        // Same steps as kind 0 for the total statistics screen.
        default:
            StatisticsLongClickListener statisticsListener = (StatisticsLongClickListener)owner;
            passList = this.passList;
            passId = this.passId;
            totalFragment = statisticsListener.statisticsFragment;

            passList.setReadLock(true);
            uid = passId;
            finalEntry = null;
            try {
                Iterator<PassEntry> iterator =
                        passList.iterator();
                while(iterator.hasNext()){
                    PassEntry element = iterator.next();
                    if(uid == element.uid){
                        finalEntry = element;
                        break;
                    }
                }
            }catch(ConcurrentModificationException e){
                DebugLog.log(false, totalFragment, "passList is modifing now.");
            }finally{
                passList.setReadLock(false);
            }

            if(finalEntry != null){
                passList.removeEntry(finalEntry);
            }
            passList.savePassList();
            passList.notifyListeners();
            break;
        }

    }

}
