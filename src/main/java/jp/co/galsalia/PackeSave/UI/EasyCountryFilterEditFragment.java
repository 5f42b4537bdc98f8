/*
 * Lets the user pick which of a fixed set of country codes the easy country filter covers, with
 * one checkbox per code and a switch showing whether the filter is on. Each refreshList builds a
 * new adapter that reads the saved code list from the "packesave_common_settings" preferences.
 * Toggling a box updates that adapter list and the static enabledCountries list shared with
 * EasyCountryFilterFragment. The shared list is saved back and kept in step with CountryCidrFilter
 * range sets. Boxes can be edited only while the filter is enabled.
 */
package jp.co.galsalia.PackeSave.UI;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;

import java.util.List;

import jp.co.galsalia.PackeSave.CountryCidrFilter;
import jp.co.galsalia.PackeSave.MyApplication;
import jp.co.galsalia.PackeSave.R;

/**
 * 簡易国別フィルタの対象国を選ぶリスト画面。
 */
public class EasyCountryFilterEditFragment extends BaseFragment {
	
	/**
	 * Row order and count come from this array: position n shows COUNTRY_CODES[n], giving 22 rows
	 * with JP first and HK last.
	 */
	public static final String[] COUNTRY_CODES = {
		
		"JP", "US", "IE", "GB", "IL", "IT", "IN", "NL", "CA", "CH",
		"SG", "ES", "DE", "NZ", "FR", "BR", "PH", "RU", "CN", "TW",
		"KR", "HK",
	};
	
	/**
	 * フラグメントが保持するビュー
	 */
	public View rootView = null;
	
	/**
	 * 立っていないとき、onResume()でリストを再描画する。
	 */
	public boolean lastHidden = true;

	/**
	 * アダプター。国ごとのチェックボックスのリスト。
	 */
	public static class EasyCountryAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
		
		/**
		 * Holds the row's checkbox in the row view's tag, so recycled rows skip the findViewById
		 * lookup.
		 */
		public static class ViewHolder {
			
			public AppCompatCheckBox checkBox;
		}

		public final Context context;

		public final List<String> enabledCountries;
		
		public final List<String> filterList;

		public EasyCountryAdapter(Context context) {

			this.context = context;
			// This is the same list object as EasyCountryFilterFragment.enabledCountries, so
			// changes made through it are seen by that class directly.
			this.enabledCountries = EasyCountryFilterFragment.enabledCountries;
			
	    	SharedPreferences appPreferences
	    		= MyApplication.getAppPreferences("packesave_common_settings", Context.MODE_PRIVATE);
	    	
	    	// filterList is read once here from the saved list and is then kept current in memory
	    	// by onCheckedChanged; it alone decides which boxes appear checked.
	    	filterList
	    	  = CountryCidrFilter.loadStringList(appPreferences, "_easy_country_filter_list");
		}

		@Override
		public int getCount() {
			return COUNTRY_CODES.length;
		}

		@Override
		public Object getItem(int position) {
			return COUNTRY_CODES[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (inflater == null) {
					// インフレータが取得できないとき
					return null;
				}
				
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.easy_country_filter_edit_item, parent, false);
				
				// ビューの参照を取得
				holder.checkBox = convertView.findViewById(R.id.easy_country_checkbox);

				// ビューのキャッシュ
				convertView.setTag(holder);
				
			} else {
				// ビューを再利用できるとき
				holder = (ViewHolder)convertView.getTag();
			}
			

			CheckBox checkBox = holder.checkBox;
			String countryCode = (String)getItem(position);
			// Labels come from the country-name map in CountryFilterEditFragment; a code with no
			// entry gets an empty label.
			String countryName = CountryFilterEditFragment.countryNames.get(countryCode);
			
			checkBox.setText((countryName != null) ? countryName : "");
			// The tag carries the code to onCheckedChanged, because one handler instance serves
			// every row.
			checkBox.setTag(countryCode);
			
			// 国リストへの登録の有無をチェック状態に反映
			if (filterList.contains(countryCode)) {
				if (checkBox.isChecked() == false) {
					checkBox.setChecked(true);
				}
			} else {
				if (checkBox.isChecked()) {
					checkBox.setChecked(false);
				}
			}
			
			// With the filter off, the listener is removed, so disabled boxes never write changes
			// back.
			if (EasyCountryFilterFragment.isFilterEnabled()) {
				// 有効のとき
				checkBox.setEnabled(true);
				
				// OnCheckedChangeListener設定
				checkBox.setOnCheckedChangeListener(this);
				
			} else {
				// 無効のとき
				checkBox.setEnabled(false);
				
				// OnCheckedChangeListener解除
				checkBox.setOnCheckedChangeListener(null);
			}

			return convertView;
		}
		
		/**
		 * リスト項目のひとつのチェックボックスのチェック状態変化ハンドラ
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			// タグから国コードを取得
			String countryCode = (String)buttonView.getTag();

			// 最後の1国を外そうとしたときはアラートを出してチェックを戻す
			if (filterList.size() <= 1
					&& isChecked == false
					&& filterList.contains(countryCode)) {

				// Example: filterList is ["JP"] and JP is unchecked; the dialog appears, and
				// setChecked(true) calls this handler again with true, which finds JP already in
				// filterList and leaves it unchanged.
				AlertDialog.Builder b = new AlertDialog.Builder(context);
				b.setMessage(R.string.easy_country_filter_alert_text);
				b.setPositiveButton("OK", null);
				b.setCancelable(true);
				b.create().show();
				buttonView.setChecked(true);

			} else {
				// 対象国リストの更新
				
				if (isChecked != enabledCountries.contains(countryCode)) {

					// The shared list is only touched when its membership differs from the box;
					// adding goes through addEnabledCountry, which also saves the list and
					// registers a range set.
					if (isChecked) {
						EasyCountryFilterFragment.addEnabledCountry(countryCode);
					} else {
						List<String> enabledList = EasyCountryFilterFragment.enabledCountries;

				    	SharedPreferences appPreferences
				    		= MyApplication.getAppPreferences("packesave_common_settings", Context.MODE_PRIVATE);

						if (enabledList.contains(countryCode)) {
							// Removing drops the code from the shared list, saves what remains
							// under the same preference key, and discards that code's range set in
							// CountryCidrFilter.
							enabledList.remove(countryCode);

				    		CountryCidrFilter.saveStringList(appPreferences, "_easy_country_filter_list", enabledList);
				    		CountryCidrFilter.rangeSetsByCountry.remove(countryCode);
						}
					}
				}

				// filterList is brought in line after the shared list, so later getView calls on
				// recycled rows show the new state.
				if (isChecked != filterList.contains(countryCode)) {

					if (isChecked) {
						filterList.add(countryCode);
					} else {
						filterList.remove(countryCode);
					}
				}
			}
		}
	}

	public final void refreshList() {
		
		// A new adapter rereads the saved list, so a refresh discards whatever filterList the
		// previous adapter held in memory.
		EasyCountryAdapter adapter = new EasyCountryAdapter(activity);

		// adapterにメイン画面のリストに表示する情報を登録する
    	ListView listView
    		= (ListView) rootView.findViewById(R.id.easy_country_listview);
    	listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

    	SwitchCompat switchCompat = (SwitchCompat) rootView.findViewById(R.id.easy_country_switch);
    	if (switchCompat != null) {
    		
    		// loadEnabledCountries both returns the on/off flag and refills the shared list when
    		// the filter is on and that list is empty.
    		final boolean filterState = EasyCountryFilterFragment.loadEnabledCountries();
    		switchCompat.setChecked(filterState);
    		if (filterState) {
    			switchCompat.setText(R.string.easy_contry_switch_text_on);
    		} else {
    			switchCompat.setText(R.string.easy_contry_switch_text_off);
    		}
    		
    		// The listener is attached after setChecked, so setting the initial state does not
    		// reach this new listener.
    		switchCompat.setOnCheckedChangeListener(
					new CheckedChangeListener(adapter));
    	}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = rootView = inflater.inflate(R.layout.easy_country_filter_edit_view, container, false);

		lastHidden = true;
		
		return view;
	}

	@Override
	public void onDetach() {

		// rootView must still be set here; the adapter is dropped before the view reference is
		// cleared.
		super.onDetach();

		// アダプタをクリア
	    ListView countryListView = (ListView) rootView.findViewById(R.id.easy_country_listview);
	    if (countryListView != null) {
	    	countryListView.setAdapter(null);
		}

	    rootView = null;
	}

	/**
	 * falseを受け取ったときはリストを再描画し、trueのときはアダプタを外す。
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {

		super.onHiddenChanged(hidden);
		if (hidden == false) {
			// 表示中のとき
			lastHidden = false; // いったんこのタイミングでフラッグを戻す
			refreshList();
		} else {
			lastHidden = true;

	    	// Hiding also drops the adapter, so when the fragment is shown again the list is
	    	// rebuilt from saved data.
	    	ListView listView = (ListView) rootView.findViewById(R.id.easy_country_listview);
	    	if (listView != null) {
	    		listView.setAdapter(null);
		    }
		}
	}
	
	/**
	 * サービス接続時にリストを描画する。
	 */
	@Override
	public void onServiceConnected() {
		refreshList();
	}

	@Override
	public void onResume() {
		super.onResume();

		// フラグが立っていないときだけリスト再描画
		if (lastHidden == false) {
			refreshList();
		}
	}
}
