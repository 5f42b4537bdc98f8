/*
 * Shows icons of apps that have had blocked traffic, newest activity first, and links to traffic
 * statistics, the system data usage screen and the log. refreshList reads per-uid block statistics
 * from the service and keeps only uids with a blocked count above zero. It sorts them and rebuilds
 * the icon adapter only when the uid list has changed, remembering the list in blockedIds. Nothing
 * is listed until the first onResultReceived sets initialized; after that, resume, service
 * connection, unhiding and results below 10000 refresh the list. Block logs are saved through the
 * service on pause, on resume and on the first result.
 */
package jp.co.galsalia.PackeSave.UI;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import app.daldelin.BlockLogStore;
import app.daldelin.SortComparator;
import app.daldelin.TimePickerCompat;
import jp.co.galsalia.PackeSave.AppListUtil;
import jp.co.galsalia.PackeSave.R;
import app.ui.DialogClickListener;
import app.ui.NoOpDialogListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BlockListFragment extends BaseFragment implements View.OnClickListener {
	public static final int DEFAULT_FLAG = 0;
	public View rootView = null;
	public BlockIconAdapter adapter = null;
	public boolean initialized = false;
	public ArrayList<Integer> blockedIds = null;

	/**
	 * Static adapter whose items are uids; each row shows the icon for that uid.
	 */
	public static class BlockIconAdapter extends ArrayAdapter<Integer> {
		public final LayoutInflater inflater;
		public final int iconLayoutRes;

		public BlockIconAdapter(final Context context, final int iconLayoutRes, final List<Integer> uids) {
			super(context, iconLayoutRes, uids);
			this.iconLayoutRes = iconLayoutRes;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View retView = convertView;
			if (retView == null) {
				retView = inflater.inflate(iconLayoutRes, parent, false);
			}
			final ImageView imageView = (ImageView)retView.findViewById(R.id.icon_image);
			final Integer uid = getItem(position);
			// Falls back to ic_launcher_none when no icon is found for the uid; if both are null,
			// the row keeps its current image.
			Drawable icon = AppListUtil.getIconOrDefault(uid, 58);
			if (icon == null) {
				icon = TimePickerCompat.loadDrawable(getContext(), R.drawable.ic_launcher_none);
			}
			if (icon != null) {
				imageView.setImageDrawable(null);
				imageView.setImageBitmap(null);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
					imageView.setDrawingCacheEnabled(false);
					imageView.destroyDrawingCache();
				}
				imageView.setImageDrawable(icon);
			}
			return retView;
		}
	}

	/**
	 * Opens the system data usage summary if the settings app resolves it. Otherwise it tries the
	 * wireless settings screen; any exception from starting that screen is caught, and then
	 * nothing opens.
	 */
	public final void openDataUsageSettings() {
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
		final boolean dataUsageAvailable = (intent.resolveActivityInfo(activity.getPackageManager(), 0) != null);

		if (dataUsageAvailable) {
			startActivity(intent);
		} else {
			Intent intent2 = new Intent(Intent.ACTION_MAIN, null);
			intent2.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$WirelessSettingsActivity"));
			try {
				startActivity(intent2);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns at once until onResultReceived has set initialized, and needs rootView and
	 * blockedIds from onCreateView. When the service returns null, the current adapter is kept and
	 * only the click listeners are set.
	 */
	public final void refreshList() {
		if (!initialized) {
			return;
		}
		HorizontalListView view = (HorizontalListView)rootView.findViewById(R.id.view_pager);
		final HashMap<Integer, BlockLogStore.UidStats> history = service.getBlockLogList();
		if (history != null) {
			final ArrayList<BlockLogStore.UidStats> tmpHistory = new ArrayList<>(history.size());
			for (Integer uid : history.keySet()) {
				final BlockLogStore.UidStats logInfo = history.get(uid);
				if (logInfo != null) {
					// Null entries and entries with zero blocks are skipped. For example, uid 1001
					// with 3 blocks and uid 1002 with 0 leave tmpHistory holding only 1001.
					if (logInfo.totals.blocked > 0) {
						tmpHistory.add(logInfo);
					}
				}
			}
			System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
			java.util.Collections.sort(tmpHistory, SortComparator.BY_LAST_ACTIVITY);
			// uids follows the order given by SortComparator.BY_LAST_ACTIVITY.
			final ArrayList<Integer> uids = new ArrayList<>();
			for (BlockLogStore.UidStats logInfo : tmpHistory) {
				if (logInfo.totals.blocked > 0) {
					uids.add(logInfo.uid);
				}
			}
			// If an adapter exists and the sorted uids equal blockedIds element by element,
			// nothing is rebuilt. After onStop or hiding, the adapter is null, so the next refresh
			// always rebuilds even when the uids are the same.
			if (adapter != null) {
				if (blockedIds.equals(uids)) {
					return;
				}
				adapter.clear();
				adapter = null;
			}
			// blockedIds keeps its own copy, while the adapter is given uids itself; clearing the
			// adapter later empties uids but not blockedIds.
			blockedIds.clear();
			blockedIds.addAll(uids);
			adapter = new BlockIconAdapter(activity, R.layout.icon_row, uids);
			view.setAdapter(adapter);
		}
		// Through onClick, imageView0 leads to the traffic views, and the strip and imageView1
		// lead to the log.
		view.setOnClickListener(this);
		final ImageView imageView0 = (ImageView)rootView.findViewById(R.id.imageView0);
		imageView0.setOnClickListener(this);
		final ImageView imageView1 = (ImageView)rootView.findViewById(R.id.imageView1);
		imageView1.setOnClickListener(this);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.application_block_list_fragment, container, false);
		// blockedIds is recreated empty with each new view.
		blockedIds = new ArrayList<>();
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		HorizontalListView view = (HorizontalListView)rootView.findViewById(R.id.view_pager);
		if (view != null) {
			view.setAdapter(null);
		}
		rootView = null;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			refreshList();
		} else {
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
			}
			adapter = null;
		}
	}

	@Override
	public void onServiceConnected() {
		refreshList();
	}

	@Override
	public void onPause() {
		super.onPause();
		service.saveBlockLogList();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Saves the block log through the service and then refreshes; refreshList still does
		// nothing before the first result arrives.
		service.saveBlockLogList();
		refreshList();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (adapter != null) {
			adapter.clear();
			adapter.notifyDataSetChanged();
		}
		adapter = null;
	}

	@Override
	public void onResultReceived(int resultCode, final boolean[] monitorSettings) {
		if (!initialized) {
			initialized = true;
			service.saveBlockLogList();
			refreshList();
		} else if (resultCode < 10000) {
			refreshList();
		}
	}

	@Override
	public void onClick(View v) {
		// imageView0 opens the traffic views; any other clicked view, namely the strip or
		// imageView1, opens LogFragment.
		if (v.getId() == R.id.imageView0) {
			// From Android M on, PREF_MONITOR_USE_SYSTEM (default false) sends the user to the
			// system data usage screen. Otherwise a yes/no dialog about the traffic monitor is
			// shown, and yes is handled by DialogClickListener.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				final boolean useSystemMonitor = activity.getSharedPreferences("packesave_common_settings", Context.MODE_PRIVATE)
						.getBoolean("PREF_MONITOR_USE_SYSTEM", false);
				if (useSystemMonitor) {
					openDataUsageSettings();
					return;
				}
				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(R.string.can_not_use_traffic_monitor).setCancelable(true).setPositiveButton(R.string.yes_button_text, new DialogClickListener(this)).setNegativeButton(R.string.no_button_text, NoOpDialogListener.blockListDismiss);
				showDialog(builder).show();
			} else {
				// Below M, _monitor_all_data_usage picks the total statistics when true and the
				// per-app statistics when false or unset.
				if (activity.getSharedPreferences("packesave_common_settings", Context.MODE_PRIVATE).getBoolean("_monitor_all_data_usage", false)) {
					host.navigateTo(StatisticsTotalIOFragment.class, 0);
				} else {
					host.navigateTo(StatisticsIOFragment.class, 0);
				}
			}
		} else {
			host.navigateTo(LogFragment.class, 0);
		}
	}
}
