/*
 * Builds and shows the context popup for a long-pressed row of the statistics list, treating the
 * row id as the app uid. The popup header shows the app label, or a system-app text, with the app
 * icon, and the list holds one delete item whose text and enabled state depend on the uid. System
 * uids and uids for which AppListUtil.isInternetAllowed is true get a disabled item, uids with a
 * pass list entry get the active item, and the rest get a disabled already-deleted item. Clicks go
 * to ContextMenuItemClickListener; the popup is kept in fragment.popupWindow and its dismissal
 * goes to PopupDismissListener.
 */
package jp.co.galsalia.PackeSave.UI;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

import app.daldelin.DebugLog;
import jp.co.galsalia.PackeSave.AppListUtil;
import jp.co.galsalia.PackeSave.PassList;
import jp.co.galsalia.PackeSave.PassList.PassEntry;
import jp.co.galsalia.PackeSave.R;

/**
 * Shows the context popup menu of a statistics list item.
 */
public class StatisticsItemLongClickListener implements AdapterView.OnItemLongClickListener{

	/**
	 * Supplies resources, the activity and the pass list, and receives the shown popup.
	 */
	public final StatisticsIOFragment fragment;

    public StatisticsItemLongClickListener(StatisticsIOFragment fragment){
        this.fragment = fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Resources res = fragment.getResources();
        // The adapter row id is the uid; for example id 10123 gives uid 10123.
        int uid = (int)id;
        String appLabel = AppListUtil.getAppLabel(uid);
        if(appLabel == null){
            // A null label falls back to the system-application text, which then serves as both
            // popup title and name in the delete message.
            appLabel = res.getString(R.string.system_application_id_text);
        }
        String title = appLabel;

        LayoutInflater inflater;

        //create item list
        StatisticsIOFragment.DisabledItemAdapter simpleAdapter = new StatisticsIOFragment.DisabledItemAdapter(
                fragment.activity, R.layout.context_popup_menu, android.R.id.text1);
        PassList passList = fragment.getPassList();
        // Tested first, so a system uid never reaches the pass list search below.
        if(id < android.os.Process.FIRST_APPLICATION_UID){
            // uid below 10000: show only disabled item.
            simpleAdapter.add(res.getString(R.string.application_delete_menu_disable));
            // Index 0 points at the single row just added.
            simpleAdapter.disabledPosition = 0;
        }else if(AppListUtil.isInternetAllowed(uid)){
            // show only disabled item.
            simpleAdapter.add(res.getString(R.string.application_delete_menu_disable));
            simpleAdapter.disabledPosition = 0;
        }else{
            // check exist in passList
            boolean hasEntry = false;
            // The lock is held only while scanning and released in finally.
            passList.setReadLock(true);
            try{
                Iterator<PassEntry> it = passList.iterator();
                while(it.hasNext()){
                    PassEntry entry = it.next();
                    // The long row id is compared with each entry's uid; the first match ends the
                    // scan.
                    if(id == entry.uid){
                        hasEntry = true;
                        break;
                    }
                }
            }catch(ConcurrentModificationException e){
                DebugLog.log(false, this, "passList is modifing now.");
            }finally{
                passList.setReadLock(false);
            }

            if(hasEntry){
                simpleAdapter.add(res.getString(R.string.application_delete_menu_nomal));
            }else{
                // even if delete selection, there is nothing.
                simpleAdapter.add(res.getString(R.string.application_delete_menu_already));
                simpleAdapter.disabledPosition = 0;
            }
        }

        ListPopupWindow popupMenu =
                new ListPopupWindow(fragment.activity, null, R.attr.listPopupWindowStyle, 0);
        popupMenu.setAdapter(simpleAdapter);

        //create title view
        inflater = fragment.activity.getLayoutInflater();
        // Inflating with a null root is why the InflateParams lint warning is suppressed on this
        // method.
        View header = inflater.inflate(R.layout.context_popup_menu_prompt, null);
        popupMenu.setPromptView(header);

        //set title text
        TextView titleView = (TextView)header.findViewById(R.id.context_menu_prompt);
        titleView.setText(title);

        //title icon (entry icon)
        Drawable icon = AppListUtil.getIcon(uid);
        ImageView imageView = (ImageView)header.findViewById(R.id.imageView1);
        // Before Android P the drawing cache is also turned off and destroyed; from P on only the
        // image is cleared.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P){
            imageView.setImageDrawable(null);
            imageView.setImageBitmap(null);
            imageView.setDrawingCacheEnabled(false);
            imageView.destroyDrawingCache();
        }else{
            imageView.setImageDrawable(null);
            imageView.setImageBitmap(null);
        }
        // Without an app icon the header shows ic_launcher_none.
        if(icon != null){
            imageView.setImageDrawable(icon);
        }else{
            imageView.setImageResource(R.drawable.ic_launcher_none);
        }

        // create popupMenu
        popupMenu.setAnchorView(view);
        popupMenu.setModal(true);
        // Shifting up by the row's measured height lines the popup's top up with the row instead
        // of below it.
        popupMenu.setVerticalOffset(-view.getMeasuredHeight());
        // The popup does not need the soft keyboard and ignores the input method.
        popupMenu.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

        // The listener receives the title so the confirmation names the same label shown in the
        // header.
        popupMenu.setOnItemClickListener(new ContextMenuItemClickListener(this, title,
                                                                passList, uid, popupMenu));

        PopupDismissListener dismissListener = new PopupDismissListener(this);
        popupMenu.setOnDismissListener(dismissListener);

        // Stored on the fragment before show, so the fragment holds the popup while it is open.
        fragment.popupWindow = popupMenu;
        popupMenu.show();
        // Returning true consumes the long press, so no ordinary item click follows it.
        return true;
    }
}
