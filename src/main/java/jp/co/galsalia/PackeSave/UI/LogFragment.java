/*
 * Shows blocked-traffic statistics per app uid in a list, taking a BlockLogStore from the
 * connected service and building a new list adapter on each refresh. refreshList runs from
 * onServiceConnected and onHiddenChanged(false), and from onResume and onResultReceived only while
 * lastHidden is false. Hiding or pausing dismisses any open popupWindow. LogEntryAdapter filters
 * and sorts the store's entries once, when it is constructed, so each refresh shows a fresh
 * snapshot. ModeMenuAdapter supplies popup menu rows with per-position icons and one row that can
 * be greyed out.
 */
package jp.co.galsalia.PackeSave.UI;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import androidx.appcompat.app.AppCompatActivity;
import app.daldelin.BlockLogStore;
import app.daldelin.DebugLog;
import app.daldelin.SortComparator;
import app.daldelin.TelephonyCheck;
import jp.co.galsalia.PackeSave.AppListUtil;
import jp.co.galsalia.PackeSave.R;
import jp.co.galsalia.PackeSave.Widget.WidgetSupportActivity;
import app.ui.ClickHandler;

/**
 * Log/statistics.
 */
public class LogFragment extends BaseFragment {
	/** View */
	public View rootView = null;
	/** Popup menu */
	public ListPopupWindow popupWindow = null;
	/** True while the list is not shown */
	public boolean lastHidden = true;
	/** Host activity when attached from a WidgetSupportActivity */
    public AppCompatActivity widgetHost = null;


	/**
	 * Load a drawable from the fragment's resources.
	 */
	public static Drawable loadDrawable(final LogFragment fragment, final int resId) {
		Resources resources = fragment.getResources();
		// A null Resources gives a null drawable, which setImageDrawable treats as clearing the
		// image; the null theme argument loads the drawable without applying a theme.
		return (resources != null) ? resources.getDrawable(resId, null) : null;
	}

	@Override
    public void onAttach(Context c) {
        super.onAttach(c);

        // A context that is not an AppCompatActivity is only logged; widgetHost stays null.
        if ((c instanceof AppCompatActivity) == false) {
            DebugLog.log(true, this, "Fragment caller is not Activity!");
        } else if ((activity == null) && (c instanceof WidgetSupportActivity)) {
            // widgetHost is only recorded when the base class has no activity, so getHostActivity
            // falls back to it only in that case.
            widgetHost = (WidgetSupportActivity)c;
        }
    }

	@Override
	public View onCreateView(
		final LayoutInflater inflater,
		final ViewGroup container,
		final Bundle savedInstanceState) {
		// Inflate the layout for this fragment.
		rootView = inflater.inflate(R.layout.log_fragment, container, false);

		Button button = rootView.findViewById(R.id.logClearButton);
		// The flag is reset on every new view, so results are ignored until onHiddenChanged(false) marks the
		// list as shown.
		lastHidden = true;
		// Clicks on the clear button go to a ClickHandler that wraps this fragment.
		button.setOnClickListener(new ClickHandler(this));
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Detaching the adapter stops the list from holding the LogEntryAdapter, which as an inner
		// class refers back to this fragment and to the host context.
		ListView list = rootView.findViewById(R.id.log_listview);
        if (list != null) {
            list.setAdapter(null);
        }
		rootView = null;
	}

	@Override
	public void onHiddenChanged(final boolean hidden) {
		super.onHiddenChanged(hidden);

		// Here lastHidden is false while the fragment is shown, which is the state the refresh checks
		// elsewhere test for.
		if (hidden == false) {
			lastHidden = false;
			refreshList();
		} else {
			lastHidden = true;
			// Finish popup
			if (popupWindow != null) {
				popupWindow.dismiss();
			}
		}
	}

	public final AppCompatActivity getHostActivity() {
		// Prefers activity and otherwise uses widgetHost; the result is null when neither was set.
		return (activity != null) ?
				activity : widgetHost;
	}

	/**
	 * Update view
	 */
	public final void refreshList() {
		BlockLogStore store = null;
		// store stays null while no service is connected or when it has no log, and in that case
		// the list keeps its previous adapter.
		if (service != null) {
			store = service.getBlockLogList();
		}

		// Refresh view
		if (store != null) {
			final ListView list = rootView.findViewById(R.id.log_listview);
			// The host activity is the context the adapter uses to get a LayoutInflater for new
			// rows.
			list.setAdapter(new LogEntryAdapter(getHostActivity(), store));
			list.setOnItemLongClickListener(new LogLongClickListener(this));
		}
	}


	@Override
	public void onServiceConnected() {
		refreshList();
	}

	@Override
	public void onResultReceived(final int requestCode, final boolean result[]) {
		// Results that arrive while the list is hidden are dropped; the refresh in
		// onHiddenChanged(false) picks up their changes later.
		if (lastHidden == false) {
			refreshList();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Finish popup
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Because onCreateView resets lastHidden to true, a resume right after the view is created
		// does not refresh until onHiddenChanged(false) has run.
		if (lastHidden == false) {
			refreshList();
		}
	}

	/**
	 * Mode menu
	 */
	public class ModeMenuAdapter extends ArrayAdapter<String> {
		/** Disabled position */
		public int disabledPosition = -1;


		/**
		 * Constructor
	     * @param context
	     * @param resource
	     * @param textViewResourceId
	     */
		public ModeMenuAdapter(
				final Context context,
				final int resource,
				final int textViewResourceId) {
			// The layout given as resource must contain both android.R.id.text1 and
			// R.id.imageView1, because getView looks up both in every row.
			super(context, resource, textViewResourceId);
		}

		@Override
		public boolean areAllItemsEnabled() {
			// A disabledPosition of -1 (or any negative value) means every row is enabled.
			return (disabledPosition < 0);
		}

		@Override
		public boolean isEnabled(final int position) {
			// With disabledPosition at -1 no position matches, so every row reports enabled.
			return (position != disabledPosition);
		}

		@Override
		public View getView(
				final int position, final View convertView, final ViewGroup parent) {
			View row = super.getView(position, convertView, parent);

			TextView menuText = row.findViewById(android.R.id.text1);
			ImageView icon = row.findViewById(R.id.imageView1);
			// Without telephony every row gets the Wi-Fi icon; with telephony, positions 0, 1 and
			// 2 get the screen-off, screen-on and Wi-Fi icons, and higher positions keep whatever
			// icon the row already had.
			if (TelephonyCheck.telephonySupported == false) {
				// Wi-Fi only
				icon.setImageDrawable(
						loadDrawable(LogFragment.this, R.drawable.ic_menu_wi_fi));
			} else {
				switch (position) {
				case 0:
					icon.setImageDrawable(
							loadDrawable(LogFragment.this, R.drawable.ic_menu_screenoff));
					break;
				case 1:
					icon.setImageDrawable(
							loadDrawable(LogFragment.this, R.drawable.ic_menu_screenon));
					break;
				case 2:
					icon.setImageDrawable(
							loadDrawable(LogFragment.this, R.drawable.ic_menu_wi_fi));
					break;
				default:
					break;
				}
			}
			// Only the row at disabledPosition is disabled; it is drawn at half alpha.
			if (position == disabledPosition) {
				menuText.setEnabled(false);
				icon.setAlpha(0.5f);
			} else {
				// Both states are set explicitly because convertView may be a recycled row that
				// was drawn disabled.
				menuText.setEnabled(true);
				icon.setAlpha(1.0f);
			}
			return row;
		}
	}


	/**
	 * Log entry adapter
	 */
	public class LogEntryAdapter extends BaseAdapter {
		/** Date format */
		public final SimpleDateFormat dateFormat =
				new SimpleDateFormat("MM/dd HH:mm:ss", Locale.getDefault());
		/** Log entries */
		public final List<BlockLogStore.UidStats> entries;
		/** Context */
		public final Context context;


		/**
		 * Constructor
		 *
		 * @param context Context
		 * @param settings App settings
		 */
		public LogEntryAdapter(final Context context, final BlockLogStore settings) {
			this.context = context;

			// The store size is only a capacity hint; fewer entries remain after null and
			// zero-blocked entries are skipped.
			entries = new ArrayList<>(settings.size());
			for (Integer key : settings.keySet()) {
				BlockLogStore.UidStats entry = settings.get(key);
				if ((entry != null) && (entry.totals.blocked > 0)) {
					// Add blocked entry only
					entries.add(entry);
				}
			}

			// System properties are process-wide, so this setting stays in effect for everything
			// in the process after the first adapter is built.
			System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
			// The order is fixed here, and getCount, getItem and getView all index this sorted
			// list, so row 0 is the first entry under SortComparator.BY_LAST_LOG.
			Collections.sort(entries, SortComparator.BY_LAST_LOG);
		}


		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The uid doubles as the row id.
			return entries.get(position).uid;
		}

		@SuppressLint("SetTextI18n")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflate New view
				LayoutInflater inflater =
						(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (inflater == null) {
					return null;
				}
				convertView =
					inflater.inflate(R.layout.log_row, parent, false);
				// The tag keeps the position at inflation time and is not updated when the view is
				// reused for another position.
				convertView.setTag(position);
			}

			BlockLogStore.UidStats item = entries.get(position);
			TextView text;
			ImageView icon;

			// Application name
			text = convertView.findViewById(R.id.application);
			icon = convertView.findViewById(R.id.application_icon);
			Drawable drawable = AppListUtil.getIcon(item.uid);

			// Apps without an icon from AppListUtil show the ic_launcher_none drawable instead.
			if (drawable == null) {
				icon.setImageDrawable(
						loadDrawable(LogFragment.this, R.drawable.ic_launcher_none));
			} else {
				icon.setImageDrawable(drawable);
			}

			String name = AppListUtil.getAppLabel(item.uid);
			if (name != null) {
				text.setText(name);
			} else {
				// Without a label the name falls back by uid: 0 shows the system text, -99999 the
				// uninstalled text, and any other uid, for example 10123, is formatted into
				// unknown_application_id_text.
				if (item.uid == 0) {
					text.setText(R.string.system_application_id_text);
				} else if (item.uid == -99999) {
					text.setText(R.string.uninstalled_uid_text);
				} else {
					text.setText(
							String.format(getString(R.string.unknown_application_id_text), item.uid));
				}
			}

			// Block count
			text = convertView.findViewById(R.id.block_count);
			// Counts are shown as plain decimal strings, so 42 blocked packets show as "42".
			text.setText(Long.valueOf(item.totals.blocked).toString());
			text = convertView.findViewById(R.id.pass_count);
			text.setText(Long.valueOf(item.totals.passed).toString());
			// Last access time
			text = convertView.findViewById(R.id.last_block_time);
			View layout = convertView.findViewById(R.id.last_block_time_layout);
			long time = item.lastActivity.blocked;
			String timeText;
			// A time of 0 means no block was recorded, so the whole time row is hidden; otherwise
			// the time is formatted as MM/dd HH:mm:ss in the default time zone and locale.
			if (time != 0) {
				// Last access time
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(time);
				timeText = dateFormat.format(calendar.getTime());
				layout.setVisibility(View.VISIBLE);
			} else {
				timeText = "";
				layout.setVisibility(View.GONE);
			}
			text.setText(timeText);

			// Last access IP Address
			text = convertView.findViewById(R.id.last_block_ip);
			layout = convertView.findViewById(R.id.last_block_ip_layout);
			String ipAddr = item.lastActivity.formatIps(true);
			// An empty address string hides the IP row instead of showing a blank field.
			if (ipAddr.length() > 0) {
				text.setText(ipAddr);
				layout.setVisibility(View.VISIBLE);
			} else {
				layout.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

}
