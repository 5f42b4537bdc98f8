/*
 * Builds the long-press popup for a log row whose item id is an app uid. It scans the pass list
 * for that uid to choose menu labels and which row is disabled, then fills a
 * LogFragment.ModeMenuAdapter. It shows a modal ListPopupWindow over the row, with the app's label
 * and icon as prompt. Row clicks go to LogPopupItemClickListener with the same pass list and uid,
 * and PopupDismissListener clears fragment.popupWindow when the popup closes.
 */
package jp.co.galsalia.PackeSave.UI;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ConcurrentModificationException;

import jp.co.galsalia.PackeSave.AppListUtil;
import jp.co.galsalia.PackeSave.PassList;
import jp.co.galsalia.PackeSave.PassRuleMap;
import jp.co.galsalia.PackeSave.R;
import app.daldelin.DebugLog;
import app.daldelin.TelephonyCheck;

public class LogLongClickListener implements AdapterView.OnItemLongClickListener {

	public final LogFragment fragment;

	public LogLongClickListener(LogFragment fragment) {
		this.fragment=fragment;
	}

	@SuppressLint({"ObsoleteSdkInt", "InflateParams"})
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View anchor, int position, long id) {

		// Uids below FIRST_APPLICATION_UID get no popup; returning false leaves the long press
		// unconsumed, as does a missing label below.
		if(id < android.os.Process.FIRST_APPLICATION_UID) {
			return false;

		} else {

			final int uid = (int) id;

			String label = AppListUtil.getAppLabel(uid);

			if(label == null) {
				return false;
			}

			Resources res = fragment.getResources();

			String[] values = res.getStringArray(R.array.application_add_values);
			String disableText = null;

			LogFragment.ModeMenuAdapter adapter = fragment.new ModeMenuAdapter(fragment.getHostActivity(), R.layout.context_popup_menu, android.R.id.text1);

			PassList passList = fragment.getPassList();

			// The read lock covers only the iteration. A ConcurrentModificationException ends the
			// scan with the labels found so far, and finally always releases the lock.
			passList.setReadLock(true);
			try {
				for(PassList.PassEntry pe : passList) {
					if(pe.uid == id) {

						// Without telephony only values[2] is shown later, so it alone is
						// relabeled. A preset pattern disables that single row at position 0,
						// while a missing or non-preset pattern adds a disabled row naming
						// pe.pattern.
						if( ! TelephonyCheck.telephonySupported) {
							PassRuleMap.PassRule pattern = pe.getPattern();
							if( pattern == null || ! pattern.isPreset() ) {
								values[2] = res.getStringArray(R.array.application_move_values)[2];
								disableText = fragment.getHostActivity().getString(R.string.already_application_add_filter,pe.pattern);
								break;
							}

							values[2] = fragment.getHostActivity().getString(R.string.already_application_add_wifi);
							adapter.disabledPosition = 0;

							break;
						}

						// With telephony the move labels replace the add labels, and the row
						// matching the app's current key is relabeled and disabled. A key outside
						// the three adds a disabled row instead.
						values = res.getStringArray(R.array.application_move_values);

						if( pe.matchesKey("\t_WIFI_ANY_\t") ) {
							values[2] = fragment.getHostActivity().getString(R.string.already_application_add_wifi);
							adapter.disabledPosition = 2;

						} else if( pe.matchesKey("\t_SCR_ANY_\t") ) {
							values[0] = fragment.getHostActivity().getString(R.string.already_application_add_screen_off);
							adapter.disabledPosition = 0;

						} else if( pe.matchesKey("\t_SCR_ON_\t") ) {
							values[1] = fragment.getHostActivity().getString(R.string.already_application_add_screen_on);
							adapter.disabledPosition = 1;

						} else {
							disableText = fragment.getHostActivity().getString(R.string.already_application_add_filter,pe.pattern);
						}
						break;
					}
				}
			} catch (ConcurrentModificationException e) {
				DebugLog.log(false, this, "passList is modifing." );

			} finally {
				passList.setReadLock(false);
			}


			if(!TelephonyCheck.telephonySupported) {
				adapter.add(values[2]);

			} else {
				adapter.addAll(values);
			}
			if(disableText != null) {
				adapter.add(disableText);
				// The extra row is always last, so it becomes the disabled one and overrides any
				// earlier choice.
				adapter.disabledPosition = adapter.getCount() - 1;
			}
			ListPopupWindow popup = new ListPopupWindow(fragment.getHostActivity());
			popup.setAdapter(adapter);

			@SuppressLint("InflateParams")
			View view = fragment.getHostActivity().getLayoutInflater().inflate(R.layout.context_popup_menu_prompt, null);
			popup.setPromptView(view);
			TextView text = view.findViewById(R.id.context_menu_prompt);
			text.setText(label);
			Drawable icon = AppListUtil.getIcon(uid);
			ImageView image = view.findViewById(R.id.imageView1);
			if(icon != null) {
				image.setImageDrawable(icon);
			} else {
				image.setImageDrawable( LogFragment.loadDrawable(fragment, R.drawable.ic_launcher_none) );
			}

			popup.setAnchorView(anchor);
			popup.setModal(true);
			popup.setVerticalOffset(-anchor.getMeasuredHeight());
			popup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);

			DisplayMetrics metrics = fragment.getResources().getDisplayMetrics();

			// Heights are in dp, rounded to pixels. At density 2.0, 296 dp gives (int)592.5 = 592
			// px, and a disabled row adds (int)148.5 = 148 px, 740 in all.
			int listPopupHeight = (int)((!TelephonyCheck.telephonySupported ? 148f : 296f) * metrics.density + 0.5f);
			if(disableText != null) {
				int promptHeight = (int)(74 * metrics.density + 0.5f);
				listPopupHeight = listPopupHeight + promptHeight;
			}
			// The height is capped only when the list view is taller than it; otherwise the popup
			// keeps its default height.
			if(parent.getMeasuredHeight() > listPopupHeight) {

				popup.setHeight(listPopupHeight);
			}

			popup.setOnItemClickListener(new LogPopupItemClickListener(this, passList, uid, popup));

			PopupDismissListener dismissListener = new PopupDismissListener(this);

			popup.setOnDismissListener(dismissListener);
			// Stored so the fragment can reach the open popup; the dismiss listener clears it
			// again.
			fragment.popupWindow = popup;
			popup.show();
		}


		return true;
	}

}
