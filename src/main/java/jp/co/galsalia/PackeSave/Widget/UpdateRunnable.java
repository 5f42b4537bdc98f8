/*
 * Runs on WidgetProvider2.updateThread after the delay set by enqueueUpdate. It applies every
 * queued PendingUpdate through refreshWidgets in insertion order, emptying the queue, then quits
 * its own thread and clears updateThread.
 */
package jp.co.galsalia.PackeSave.Widget;

import android.content.Context;
import android.os.HandlerThread;

import java.util.Iterator;
import java.util.LinkedList;

import jp.co.galsalia.PackeSave.MyApplication;

public class UpdateRunnable implements Runnable {

    public UpdateRunnable() {
        super();
    }

    @Override
    public void run() {
        Context context = MyApplication.instance.getApplicationContext();
        LinkedList<WidgetProvider2.PendingUpdate> pendingUpdates = WidgetProvider2.pendingUpdates;
        // Holds the same lock as enqueueUpdate, so no update can be queued and no thread swapped
        // while the queue is drained.
        synchronized (pendingUpdates) {
            Iterator<WidgetProvider2.PendingUpdate> iterator = pendingUpdates.iterator();
            while (iterator.hasNext()) {
                WidgetProvider2.PendingUpdate pendingUpdate = iterator.next();
                WidgetProvider2.refreshWidgets(context, pendingUpdate.listId, pendingUpdate.status);
                iterator.remove();
            }
            HandlerThread updateThread = WidgetProvider2.updateThread;
            if (null != updateThread) updateThread.quit();
            WidgetProvider2.updateThread = null;
        }
    }
}
