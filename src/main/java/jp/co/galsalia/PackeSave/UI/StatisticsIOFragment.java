/*
 * Shows per-uid 3G and Wi-Fi traffic in a list that refreshStatistics rebuilds when the fragment
 * is unhidden, when its service connects, or when it starts while lastHidden is false.
 * refreshStatistics takes the session map from getIOList. When getSystemIOList(true) also returns
 * data, it merges the two into a new map. TrafficRecordAdapter then filters that map by uid, sorts
 * it and draws the rows. The same method sets the all-traffic switch from a shared preference, and
 * hiding or pausing clears the service's system list and dismisses popupWindow.
 */
package jp.co.galsalia.PackeSave.UI;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import androidx.appcompat.widget.ListPopupWindow;
import app.daldelin.SortComparator;
import app.daldelin.TetherTrafficCounter;
import app.daldelin.TrafficStatsStore.TrafficCounters;
import jp.co.galsalia.PackeSave.AppListUtil;
import jp.co.galsalia.PackeSave.R;
import app.ui.ClickHandler;

import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 統計情報のIO量表示フラグメント
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class StatisticsIOFragment extends BaseFragment  {

	public View rootView = null;
	/**
	 * Dismissed on hide and on pause whenever it is non-null.
	 */
	public ListPopupWindow popupWindow = null;
	public boolean lastHidden = true;

	/**
	 * 表示を更新する
	 */
	public final void refreshStatistics() {
		// Both lists come from service, so service must be non-null whenever this runs.
		ConcurrentHashMap<Integer, TrafficCounters> statistics = service.getIOList();
		TetherTrafficCounter tethering = service.getSystemIOList(true);

		if( statistics != null ){
			ListView listView = rootView.findViewById(R.id.io_listview);
			if(tethering != null) {
				ConcurrentHashMap<Integer, TrafficCounters> newStatistics = new ConcurrentHashMap<>();
				int ownUid = android.os.Process.myUid();
				// Tethering counters go in first, each as a new copy. Negative uids other than -11
				// and -99999 are skipped, and so is this app's uid. Entries whose four 3G and
				// Wi-Fi counters are all zero are dropped.
				for(Integer uid: tethering.keySet()) {
					if( (uid.intValue() < 0 && uid.intValue() != -11 && uid.intValue() != -99999) || uid.intValue() == ownUid) continue;
					TrafficCounters tmp = tethering.get(uid);
					if( tmp != null ){
						if( tmp.read3g != 0 || tmp.write3g != 0 || tmp.readWifi != 0 || tmp.writeWifi != 0 ) {
							newStatistics.put(uid, new TrafficCounters(tmp));
						}
					}
				}
				// Session counters are then added to the entry for the same uid. Example:
				// tethering gives uid 10050 read3g 300 and the session gives 200, so the row shows
				// read3g 500. Every value in newStatistics was made with new TrafficCounters, so
				// += only changes those new objects. Only the four 3G and Wi-Fi fields are summed;
				// read and write come from whichever map supplied the entry first.
				for (Iterator<Integer> it = statistics.keySet().iterator(); it.hasNext(); ) {
					Integer uid = it.next();
					if( (uid < 0 && uid != -11 && uid != -99999) || uid == ownUid) continue;	//Own uid
					TrafficCounters tmp = statistics.get(uid);
					if( tmp != null ){
						if( tmp.read3g != 0 || tmp.write3g != 0 || tmp.readWifi != 0 || tmp.writeWifi != 0 ) {
							TrafficCounters tmpNew = newStatistics.get(uid);
							if (tmpNew == null) {
								newStatistics.put(uid, new TrafficCounters(tmp));
							} else {
								tmpNew.read3g += tmp.read3g;
								tmpNew.write3g += tmp.write3g;
								tmpNew.readWifi += tmp.readWifi;
								tmpNew.writeWifi += tmp.writeWifi;
							}
						}
					}
				}
				// Zero entries are filtered only on this path. Without tethering data, the map
				// from getIOList reaches the adapter unchanged.
				statistics = newStatistics;
			}
			// The adapter also drops uid 999 and sorts the rows by SortComparator.BY_TOTAL_IO.
			TrafficRecordAdapter adapter = new TrafficRecordAdapter(activity, statistics);
			listView.setAdapter(adapter);
			listView.setOnItemLongClickListener(new StatisticsItemLongClickListener(this));
		}

		// This runs even when statistics is null. The switch is checked exactly when
		// _monitor_all_data_usage in packesave_common_settings is true, and false is the default.
		SwitchCompat allTraffic = rootView.findViewById(R.id.all_traffic_switch);
		allTraffic.setVisibility(View.VISIBLE);
		SharedPreferences preferences = activity.getSharedPreferences("packesave_common_settings", Context.MODE_PRIVATE);
		if(preferences.getBoolean("_monitor_all_data_usage", false) ) {
			allTraffic.setChecked(true);
		} else {
			allTraffic.setChecked(false);
		}
		allTraffic.setOnCheckedChangeListener(new CheckedChangeListener(this));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.statistics_io_fragment, container, false);

		Button button = rootView.findViewById(R.id.statisticsClearButton);
		// lastHidden is reset to true for each new view, so onStart does not refresh until
		// onHiddenChanged(false) has run.
		lastHidden = true;
		button.setOnClickListener(new ClickHandler(this));
		
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// rootView is read before it is cleared. Detaching the adapter stops the ListView from
		// holding the records array.
		ListView listView = rootView.findViewById(R.id.io_listview);
		if( listView != null )
			listView.setAdapter(null);
		rootView = null;
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			// lastHidden is false while the fragment is visible
			// after being unhidden, and true after onCreateView or hiding. onStart refreshes only
			// when it is false.
			lastHidden = false;
			refreshStatistics();
		} else {
			lastHidden = true;
			service.clearSystemIOList();
			if(popupWindow != null) popupWindow.dismiss();
		}
	}

	@Override
	public void onServiceConnected() {
		// This refreshes whatever lastHidden is, so the list is rebuilt on connect even while the
		// fragment is hidden.
		refreshStatistics();
	}

	@Override
	public void onPause() {
		super.onPause();
		service.clearSystemIOList();
		if(popupWindow != null) popupWindow.dismiss();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!lastHidden) {
			// The system list is cleared before refreshStatistics asks for it again through
			// getSystemIOList(true).
			service.clearSystemIOList();
			refreshStatistics();
		}
	}

	/**
	 * At most one row, disabledPosition, is disabled; -1 disables none.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static class DisabledItemAdapter extends ArrayAdapter<String> {

		public int disabledPosition = -1;

		public DisabledItemAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

		/**
		 * すべての項目が有効な場合にtrueを返す
		 * @return if all of lists are enabled, " TRUE " returns, otherwise " FALSE " return.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return disabledPosition < 0;
		}

		/**
		 * @param position item position
		 * @return TRUE if the item is enabled, otherwise FALSE.
		 */
		@Override
		public boolean isEnabled(int position) {
			return position != disabledPosition;
		}

		/**
		 * listViewの再描画
		 * @param position      position
		 * @param convertView   遷移元view
		 * @param parent      親view
		 * @return view
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView text1 = view.findViewById(android.R.id.text1);
			ImageView image = view.findViewById(R.id.imageView1);
			// The row layout given as resource must contain R.id.imageView1, which this adapter
			// always hides.
			image.setVisibility(View.GONE);

			// Both branches set the state because convertView may be a recycled row that an
			// earlier position left disabled.
			if(position == disabledPosition) {
				//無効色
				text1.setEnabled(false);
			}else{
				//有効色
				text1.setEnabled(true);
			}
			return view;
		}
	}

	/**
	 * Non-static, because getView calls the enclosing fragment's getString.
	 */
	public class TrafficRecordAdapter extends BaseAdapter {
		public static final int DEFAULT_VALUE = 0;
		public final TrafficCounters[] records;
		public final Context context;

		public TrafficRecordAdapter(Context context, ConcurrentHashMap<Integer, TrafficCounters> stat) {
			this.context = context;
			int index = 0;

			//自身のuidは除外
			int ownUid = android.os.Process.myUid();

			// Two passes: the first counts the uids that pass the filter to size records, and the
			// second fills the array using the same filter. Excluded are negative uids other than
			// -11 and -99999, uid 999 and this app's uid. Zero counters are not checked here, and
			// map values are stored without copying.
			for (Integer key : stat.keySet()) {
				if( (key < 0 && key != -11 && key != -99999) || key==999 || key == ownUid) continue;
				index++;
			}

			records = new TrafficCounters[index];
			index = 0;
			for (Integer key : stat.keySet()) {
				if( (key < 0 && key != -11 && key != -99999) || key==999 || key == ownUid) continue;
				records[index] = stat.get(key);
				index++;
			}

			// System.setProperty is process-wide, so the property stays set after this constructor
			// returns.
			System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
			Arrays.sort(records, SortComparator.BY_TOTAL_IO);
		}

		@Override
		public int getCount() {
			return records.length;
		}

		@Override
		public Object getItem(int position) {
			return records[position];
		}

		@Override
		public long getItemId(int position) {
			// ListView passes this value, the uid, as the id argument to its item listeners.
			return records[position].uid;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = convertView;

			if (layout == null) {
				// getView returns null when there is no inflater service and no view to reuse.
				if ( inflater == null ) return null;
				layout = inflater.inflate(R.layout.statistics_row, parent, false);
				layout.setTag(Integer.valueOf(position));
			}

			TrafficCounters rec   = records[position];
			TextView appName      = layout.findViewById(R.id.application);
			ImageView appIcon     = layout.findViewById(R.id.application_icon);
			// The icon is cleared first because a recycled row still shows the previous app's
			// icon. Rows with no icon get ic_launcher_none.
			appIcon.setImageDrawable(null);
			appIcon.setImageBitmap(null);

			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
				appIcon.setDrawingCacheEnabled(false);
				appIcon.destroyDrawingCache();
			}
			Drawable icon   = AppListUtil.getIcon(rec.uid);
			if(icon == null){
				appIcon.setImageResource(R.drawable.ic_launcher_none);
			}else{
				appIcon.setImageDrawable(icon);
			}

			// The label lookup wins. Only when it returns null do uid 0, -11 and -99999 get fixed
			// strings; any other uid is formatted into unknown_application_id_text.
			String name = AppListUtil.getAppLabel(rec.uid);
			if( name != null ) {
				appName.setText(name);
			}else if(rec.uid == 0){
				appName.setText(R.string.system_application_id_text);
			}else if(rec.uid == -11){
				appName.setText(R.string.tethering_application_text);
			}else if(rec.uid == -99999){
				appName.setText(R.string.uninstalled_uid_text);
			}else{
				appName.setText(String.format(getString(R.string.unknown_application_id_text),rec.uid));
			}

			// Bytes are rounded up to whole units of 1024: 0 gives 0, 1 and 1024 give 1, and 1025
			// gives 2.
			long amount = (rec.read3g + rec.write3g + 1023) / 1024;
			String dAmount = getString(R.string.io_record_unit, amount);
			TextView	data       = layout.findViewById(R.id.io_3g_record);
			data.setText(dAmount);

			amount = (rec.readWifi + rec.writeWifi + 1023) / 1024;
			dAmount = getString(R.string.io_record_unit, amount);
			data       = layout.findViewById(R.id.io_wifi_record);
			data.setText(dAmount);

			// read plus write is a separate total from the 3G and Wi-Fi fields. Its layout is
			// hidden when the rounded value is 0, for example when read and write are both 0.
			amount = (rec.read + rec.write + 1023) / 1024;
			View oldIo = layout.findViewById(R.id.old_io_record_layout);
			if (amount == 0) {
				oldIo.setVisibility(View.GONE);
			} else {
				oldIo.setVisibility(View.VISIBLE);
			}
			dAmount = getString(R.string.io_record_unit, amount);
			data       = layout.findViewById(R.id.io_record);
			data.setText(dAmount);

			return layout;
		}
	}

}
