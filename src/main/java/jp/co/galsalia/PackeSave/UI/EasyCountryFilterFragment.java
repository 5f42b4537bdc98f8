/*
 * Shows the easy country filter entry screen, where a button reflects whether the filter is on and
 * both the button and an image open EasyCountryFilterEditFragment. The static methods keep the
 * filter's on/off flag and code list in the "packesave_common_settings" preferences. They mirror
 * the list into enabledCountries, which the edit screen shares. Each onCreateView calls
 * resetEnabledCountries, which clears that list, reloads it from preferences and then reloads
 * CountryCidrFilter's custom lists.
 */
package jp.co.galsalia.PackeSave.UI;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.co.galsalia.PackeSave.CountryCidrFilter;
import jp.co.galsalia.PackeSave.MyApplication;
import jp.co.galsalia.PackeSave.R;

public class EasyCountryFilterFragment extends BaseFragment
    implements View.OnClickListener {

	/**
	 * メモリ上の対象国リスト
	 */
	public static final List<String> enabledCountries
  	  = new ArrayList<String>();

	/**
	 * フラグメントが保持するビュー
	 */
	public View rootView = null;

	/**
	 * ボタンと画像のクリックハンドラ登録、ボタン表示の切り替え
	 */
	public final void setupViews() {
    	// The views must already exist, so this needs onCreateView to have run; it is called on
    	// resume and when shown, so the button text follows flag changes made elsewhere.
    	Button detailBtn
    		= (Button) rootView.findViewById(R.id.easy_country_filter_button);

    	// クリックハンドラ登録
    	detailBtn.setOnClickListener(this);

    	ImageView easyCountryFilterFragmentImageView
			= (ImageView)rootView.findViewById(R.id.imageView1);
    	easyCountryFilterFragmentImageView.setOnClickListener(this);

    	// ボタンは2つの状態を切り替え
    	if (isFilterEnabled()) {
	    	detailBtn.setText(R.string.easy_country_filter_on_button_text);
    	} else {
	    	detailBtn.setText(R.string.easy_country_filter_off_button_text);
    	}
	}

	/**
	 * Fragmentのライフサイクルメソッドのオーバーライド
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.easy_country_filter_fragment,
        		                    container, false);

		resetEnabledCountries();

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		setupViews();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {

		super.onHiddenChanged(hidden);
		if (hidden == false) {
			// 表示中のとき
			setupViews();
		}
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();
		rootView = null;
	}

    /**
     * 国別フィルタ機能を利用するかどうかのフラグをセットするメソッド。
     * SharedPreferencesの'_easy_country_filter'へ保存する。
     * @param isEnabled 有効にするかどうか
     */
    public static void setFilterEnabled(boolean isEnabled) {

    	SharedPreferences appPreferences
    		= MyApplication.getAppPreferences("packesave_common_settings", Context.MODE_PRIVATE);
    	// Only the flag is written; enabledCountries stays as it is until loadEnabledCountries or
    	// resetEnabledCountries runs.
    	appPreferences.edit().putBoolean("_easy_country_filter", isEnabled).apply();
    }

    // Static メソッド //

    /**
     * アプリ設定で適用されているイージー国別フィルタの有効/無効を調べる
     * @return 有効/無効
     */
    public static boolean isFilterEnabled() {
    	SharedPreferences appPreferences
    		= MyApplication.getAppPreferences("packesave_common_settings", Context.MODE_PRIVATE);
    	// A missing key reads as off.
    	boolean isFilterEnabled = appPreferences.getBoolean("_easy_country_filter", false);
    	return isFilterEnabled;
    }

    /**
     * セーブデータから対象国リストを読み込み、メモリ上のリストに反映する。
     * 無効のときはメモリ上のリストを空にする。
     * @return フィルタの有効/無効
     */
    public static boolean loadEnabledCountries() {

    	SharedPreferences appPreferences
    		= MyApplication.getAppPreferences("packesave_common_settings", Context.MODE_PRIVATE);

    	// リストに対応する値が無ければ作成
    	boolean isNeedResetFilterList = appPreferences.contains("_easy_country_filter_list") == false;
    	// If no saved list exists, one is built from two boolean keys that each default to true:
    	// with neither key saved the list becomes ["JP","US"], and with only the JP key false it
    	// becomes ["US"].
    	if (isNeedResetFilterList) {

	    	boolean filterPassJp = appPreferences.getBoolean("_easy_country_filter_pass_jp", true);
	    	boolean filterPassUs = appPreferences.getBoolean("_easy_country_filter_pass_us", true);
	    	List<String> list = new ArrayList<String>();
	    	if (filterPassJp) {
	    		list.add("JP");
	    	}
	    	if (filterPassUs) {
	    		list.add("US");
	    	}
	    	CountryCidrFilter.saveStringList(appPreferences, "_easy_country_filter_list", list);
    	}

    	// 無効の場合メモリ上の内容を構築しないで終わる
    	if (isFilterEnabled() == false) {
    		// With the filter off, the shared list is emptied and false is returned, while the
    		// saved list is kept as it is.
    		synchronized (enabledCountries) {

    			enabledCountries.clear();
    		}
    		return false;
    	}

    	// A non-empty shared list is not reloaded, which is why resetEnabledCountries clears it
    	// first to force a fresh read.
    	if (enabledCountries.isEmpty()) {

    		synchronized (enabledCountries) {

        		List<String> countryList
        		  = CountryCidrFilter.loadStringList(appPreferences, "_easy_country_filter_list");
        		enabledCountries.addAll(countryList);
    		}
    	}

    	return true;
	}

    /**
     * メモリ上の対象国リストを読み直し、フィルタの有効/無効に応じて
     * CountryCidrFilterを更新する。
     */
    public static void resetEnabledCountries() {

    	// The clear, the load and the CountryCidrFilter reload all run under one lock;
    	// loadEnabledCountries locking the same object again is allowed because Java monitors are
    	// reentrant.
    	synchronized (enabledCountries) {

    		enabledCountries.clear();

    		loadEnabledCountries();
    		CountryCidrFilter.reloadCustomLists();
		}
	}

    /**
     * フィルタ対象国を追加する。
     * @param country 国コード
     */
    public static void addEnabledCountry(String country) {

    	SharedPreferences appPreferences
    		= MyApplication.getAppPreferences("packesave_common_settings", Context.MODE_PRIVATE);
		// Duplicates are never added. Each time, the whole list is saved.
		// While the filter is off the in-memory list is empty, not the saved one: nothing is added.
		if (isFilterEnabled() && enabledCountries.contains(country) == false) {
			enabledCountries.add(country);
    		CountryCidrFilter.saveStringList(appPreferences, "_easy_country_filter_list", enabledCountries);
    		// cidrList is fetched before the check, but a range set is built from it only when the
    		// country has none registered, so an existing set is kept.
    		List<CountryCidrFilter.CidrBlock> cidrList = CountryCidrFilter.getCidrList(country);
    		// 未登録の国だけ範囲セットを登録
    		if (CountryCidrFilter.getRangeSet(country) == null) {
	    		CountryCidrFilter.putRangeSet(country, new CountryCidrFilter.CidrRangeSet(cidrList, null));
    		}
		}
	}

    /**
     * ボタン・画像のクリックで編集画面へ遷移する
     * @param v クリックされたビュー
     */
	@Override
	public void onClick(View v) {
		
		// v is not inspected, so the button and the image lead to the same screen.
		host.navigateTo(EasyCountryFilterEditFragment.class, 0);
	}
}
