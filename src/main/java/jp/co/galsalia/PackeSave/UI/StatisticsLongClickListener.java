/*
 * Shows a one-row popup for a statistics row whose item id is a uid, offering an action on that
 * app's pass entry. The row is enabled only when the uid is an application uid,
 * AppListUtil.isInternetAllowed() is false for it and the pass list holds an entry for it;
 * otherwise a disabled label is shown. Clicks go to ContextMenuItemClickListener with the label,
 * pass list and uid. The popup is stored on the fragment until it is dismissed.
 */
package jp.co.galsalia.PackeSave.UI;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ConcurrentModificationException;

import jp.co.galsalia.PackeSave.AppListUtil;
import jp.co.galsalia.PackeSave.PassList;
import jp.co.galsalia.PackeSave.R;
import app.daldelin.DebugLog;
import androidx.appcompat.widget.ListPopupWindow;

public class StatisticsLongClickListener implements AdapterView.OnItemLongClickListener {

	public final StatisticsTotalIOFragment statisticsFragment;

    public StatisticsLongClickListener(StatisticsTotalIOFragment instance) {
        statisticsFragment = instance;
    }

	@SuppressLint("InflateParams")
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View anchor, int position, long id) {

		Resources res = statisticsFragment.getResources();
		int uid = (int) id;

		String label = ( AppListUtil.getAppLabel(uid) );

		// An app without a label shows a fixed system text, and the menu still opens.
		if(label == null) {
			label = res.getString(R.string.system_application_id_text);
		}

		StatisticsTotalIOFragment.DisabledItemAdapter adapter = new StatisticsTotalIOFragment.DisabledItemAdapter(statisticsFragment.activity, R.layout.context_popup_menu, android.R.id.text1);

		PassList passList = statisticsFragment.getPassList();

		// Each branch adds exactly one row, so setting disabledPosition to 0 disables the whole
		// menu.
		if(id < android.os.Process.FIRST_APPLICATION_UID) {
			adapter.add( res.getString(R.string.application_delete_menu_disable) );
			adapter.disabledPosition = 0;

		} else if( AppListUtil.isInternetAllowed(uid) ) {
			adapter.add( res.getString(R.string.application_delete_menu_disable) );
			adapter.disabledPosition = 0;

		} else {
			// A ConcurrentModificationException stops the scan with the result found so far, which
			// can leave this false.
			boolean entry = false;

			passList.setReadLock(true);
			try {
				for(PassList.PassEntry pe : passList) {
					if(pe.uid == id) {
						entry = true;
						break;
					}
				}
			} catch (ConcurrentModificationException e) {
				DebugLog.log(false, this, "passList is modifing." );

			} finally {
				passList.setReadLock(false);
			}

			if(entry) {
				adapter.add( res.getString(R.string.application_delete_menu_nomal) );
			} else {
				adapter.add( res.getString(R.string.application_delete_menu_already) );
				adapter.disabledPosition = 0;
			}
		}


		ListPopupWindow popup = new ListPopupWindow(statisticsFragment.activity, null, R.attr.listPopupWindowStyle, 0);

		popup.setAdapter(adapter);

		@SuppressLint("InflateParams")
		View view = statisticsFragment.activity.getLayoutInflater().inflate(R.layout.context_popup_menu_prompt, null);

		popup.setPromptView(view);
		TextView text = view.findViewById(R.id.context_menu_prompt);
		text.setText(label);
		Drawable icon = AppListUtil.getIcon(uid);
		ImageView image = view.findViewById(R.id.imageView1);
		// Clears any image in the inflated view, and on versions before P also its drawing cache,
		// before the icon is set.
		image.setImageDrawable(null);
		image.setImageBitmap(null);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			image.setDrawingCacheEnabled(false);
			image.destroyDrawingCache();
		}
		if(icon != null) {
			image.setImageDrawable(icon);
		} else {
			image.setImageResource(R.drawable.ic_launcher_none);
		}

		popup.setAnchorView(anchor);
		popup.setModal(true);
		// The negative offset of the row's height places the popup over the row rather than below
		// it.
		popup.setVerticalOffset( -anchor.getMeasuredHeight() );

		popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

		popup.setOnItemClickListener(new ContextMenuItemClickListener(this, label, passList, uid, popup));

		PopupDismissListener dismissListener = new PopupDismissListener(this);
		popup.setOnDismissListener(dismissListener);

		// PopupDismissListener sets popupWindow back to null when this popup closes.
		statisticsFragment.popupWindow = popup;
		popup.show();

		return true;
	}

}
