/*
 * Applies the choice made in the log popup to the pass list. The row position picks one of three
 * keys, and the uid's existing entry is looked up under the read lock. An unlicensed user who
 * already has 10 or more entries for that key gets a dialog offering registration instead.
 * Otherwise the existing entry is replaced by a new one for the chosen key, the list is saved,
 * listeners are notified and the popup is dismissed, as it also is on the limit path.
 */
package jp.co.galsalia.PackeSave.UI;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Objects;

import app.billing.LicenseManager;
import jp.co.galsalia.PackeSave.PassList;
import jp.co.galsalia.PackeSave.R;
import app.ui.NoOpDialogListener;
import app.daldelin.DebugLog;
import app.daldelin.TelephonyCheck;

public final class LogPopupItemClickListener implements AdapterView.OnItemClickListener {

	public final LogLongClickListener owner;

	public final PassList passList;
	public final int itemId;
	public final ListPopupWindow popup;

	public LogPopupItemClickListener(LogLongClickListener owner, PassList passList, int id, ListPopupWindow popup) {
		this.owner = owner;

		this.passList = passList;
		itemId = id;
		this.popup = popup;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long rowId) {
		LogLongClickListener loglongClickListener = owner;
		PassList pl = passList;
		int id = itemId;
		ListPopupWindow menuPopupWindow = popup;
		// Without telephony the menu shows only the third label, so any row maps to position 2 and
		// "\t_WIFI_ANY_\t".
		if(!TelephonyCheck.telephonySupported) {
			position = 2;
		}

		LogFragment fragment = loglongClickListener.fragment;
		Objects.requireNonNull(fragment);
		// Stays null if no entry has this uid or if a ConcurrentModificationException cuts the
		// scan short.
		PassList.PassEntry already = null;

		pl.setReadLock(true);
		try {
			for (PassList.PassEntry entry : pl) {
				if (id == entry.uid) {
					already = entry;
					break;
				}
			}
		} catch (ConcurrentModificationException e) {
			DebugLog.log(false, fragment, "passList is modifing now.");
		} finally {
			pl.setReadLock(false);
		}

		String pattern = null;

		switch (position) {
			case 0: {
				pattern = "\t_SCR_ANY_\t";
				break;

			}
			case 1: {
				pattern = "\t_SCR_ON_\t";
				break;
			}
			case 2: {
				pattern = "\t_WIFI_ANY_\t";
				break;
			}
		}

		PassList.PassEntry pass;
		if (pattern != null) {
			// The first argument is 0 for every entry created here.
			pass = new PassList.PassEntry(0, id, pattern);
		} else {
			pass = null;
		}

		ArrayList<PassList.PassEntry> entries = null;

		if (pass != null) {
			if( ! LicenseManager.isLicensed(fragment.getHostActivity()) ) {
				if (position == 0) {
					entries = pl.findEntries("\t_SCR_ANY_\t");

				} else if (position == 1) {
					entries = pl.findEntries("\t_SCR_ON_\t");

				} else if (position == 2) {
					entries = pl.findEntries("\t_WIFI_ANY_\t");
				}

				if (entries != null) {
					// For example, with 10 entries already under the chosen key, the dialog is
					// shown and nothing is removed, added or saved. With 9, the new entry is
					// added.
					if (entries.size() >= 10) {
						AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getHostActivity());
						builder.setMessage(R.string.add_count_limit_text);
						builder.setCancelable(true);
						builder.setPositiveButton(R.string.register_button_title, new LogDialogClickListener(fragment, 1));
						builder.setNegativeButton(R.string.noregister_button_title, NoOpDialogListener.logAck);
						final Dialog nullableDialog = fragment.showDialog(builder);
						nullableDialog.show();
						// Listeners are notified even though the list did not change.
						pl.notifyListeners();
						menuPopupWindow.dismiss();
						return;
					}
					entries.clear();
				}
			}
		}

		// The app's existing entry is removed after the limit check, so it ends with at most one
		// entry and keeps it at the limit. A row outside 0..2 only removes it.
		if (already != null) {
			pl.removeEntry(already);
		}

		if (pass != null) {
			pl.add(pass);
			ArrayList<PassList.PassEntry> alist = new ArrayList<PassList.PassEntry>();
			alist.add(pass);
			// The new entry is also passed, in a one-element list, to addRequiredEntries().
			pl.addRequiredEntries(alist);
		}

		pl.savePassList();
		pl.notifyListeners();
		menuPopupWindow.dismiss();

	}
}
