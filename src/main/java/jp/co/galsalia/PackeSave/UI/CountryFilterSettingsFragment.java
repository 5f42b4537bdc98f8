/*
 * Shows the names of saved custom country lists in a ListView, each row with edit and delete
 * buttons, and wires the add button to a ClickHandler. populateList rebuilds the whole adapter
 * from CustomCidrStore on every call. It runs on service connection, on status updates, when the
 * fragment is shown, and on resume when lastHidden is false. lastHidden decides whether resume
 * redraws, and pendingScrollToBottom asks for a one-time jump to the last row on the next redraw.
 */
package jp.co.galsalia.PackeSave.UI;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.ClickHandler;
import jp.co.galsalia.PackeSave.CustomCidrStore;
import jp.co.galsalia.PackeSave.R;

/**
 * 国別フィルタのリストを表示し、追加・編集・削除の操作を受け付けるフラグメント。
 */
public class CountryFilterSettingsFragment extends BaseFragment {

	public static final int DEFAULT_INDEX = 0;

	/**
	 * フラグメントが保持するビュー
	 */
	public View rootView = null;
	
	/**
	 * 立っていないとき、onResume()でリストを再描画する。
	 */
	public boolean lastHidden = true;
	
	/**
	 * フラッグが立っている場合、次にリストが再描画されたときに、末尾にリストをスクロールさせる。
	 */
	public boolean pendingScrollToBottom = false;

	/**
	 * リストに表示する、国別フィルタの情報を提供するアダプタクラス。
	 */
	public class CountryListAdapter extends ArrayAdapter<String> {

		public static final int DEFAULT_POSITION = 0;
		public final CountryFilterSettingsFragment fragment = CountryFilterSettingsFragment.this;

		public final LayoutInflater inflater;
		
		public final int layoutResId;

		public CountryListAdapter(Context context, int layoutResId) {
			
			super(context, layoutResId);
	    	inflater = (LayoutInflater)context.getSystemService(
	    			Context.LAYOUT_INFLATER_SERVICE);

	    	this.layoutResId = layoutResId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Recycled rows skip inflation, so every tag, listener and text below is set again on
			// each call, replacing values left over from an earlier position.
			if (convertView == null) {
				convertView = inflater.inflate(layoutResId, parent, false);
			}
			
			String item = getItem(position);
			
			// tagにintでリストのインデックスを保持。
			convertView.setTag(position);
			
			// ビューの参照を取得
			TextView countryLabel = convertView.findViewById((R.id.country_label));
			final Button editButton = convertView.findViewById(R.id.edit_button);
			final Button deleteButton = convertView.findViewById(R.id.delete_button);
			
			// 編集ボタンの設定
			editButton.setVisibility(View.VISIBLE);
			editButton.setTag(position);
			// Both buttons carry the row position in their tag; the second constructor argument is
			// 0 for the edit button and 1 for the delete button.
			editButton.setOnClickListener(new CountryFilterClickListener(this, 0));
			
			// 削除ボタンの設定
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setTag(position);
			deleteButton.setOnClickListener(new CountryFilterClickListener(this, 1));

			// ラベルの設定。フィルターの名前
			countryLabel.setLines(2);
			// Setting both line count and max lines to 2 fixes each label at exactly two lines, so
			// rows keep one height whatever the name length.
			countryLabel.setMaxLines(2);
			countryLabel.setText(item);

			return convertView;
		}
	}

	/**
	 * onCreateViewのオーバーライド。
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The inflated view is kept in rootView because populateList and onDetach look up child
		// views through it later.
		View view = rootView = inflater.inflate(R.layout.country_filter_settings_fragment, container, false);
		// スクロールフラッグを戻す。
		pendingScrollToBottom = false;

		return view;
	}
	
	@Override
	public void onDetach() {

		// After the parent's detach, the adapter is taken off the list and rootView is cleared;
		// rootView must still be set here because it is read before the null check.
		super.onDetach();
		
		// アダプタをクリア
	    ListView countryListView = (ListView) rootView.findViewById(R.id.country_filter_list_view);
	    
	    if (countryListView != null) {
	    	countryListView.setAdapter(null);
		}
	    
	    rootView = null;
	}

	/**
	 * falseを受け取ったときにフラグを戻してリストを再描画する。
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {

		super.onHiddenChanged(hidden);
		if (hidden == false) {
			// 表示中のとき
			lastHidden = false; // いったんこのタイミングでフラッグを戻す
			populateList();
		} else {
			lastHidden = true;
		}
	}
	
	/**
	 * サービス接続時にリストを描画する。
	 */
	@Override
	public void onServiceConnected() {
		populateList();
	}

	/**
	 * リストを描画/再描画する
	 */
    public final void populateList() {

    	// Nothing is rebuilt without an attached activity; rootView is not checked, so this relies
    	// on onCreateView having run.
    	if (activity != null) {

	    	ArrayAdapter<String> adapter;
	    	// A new adapter is made on each call, so names removed from the store disappear and
	    	// new ones appear without comparing against the old rows.
	    	adapter = new CountryListAdapter(activity, R.layout.country_filter_list);
	
	    	// adapterにメイン画面のリストに表示する情報を登録する
	    	ListView listView = (ListView) rootView.findViewById(R.id.country_filter_list_view);
	    	listView.setAdapter(adapter);
	    	listView.setEmptyView(rootView.findViewById(R.id.emptyView));
	
	    	Button addButton = (Button) rootView.findViewById(R.id.country_filter_add_button);
	    	addButton.setOnClickListener(new ClickHandler(this));
	
	    	// 保存されたリストの名前を国リストアイテムとして登録
	    	for (String name : CustomCidrStore.loadCustomLists().keySet()) {
	
	    		// Only the map's keys are listed, in the iteration order of the map that
	    		// loadCustomLists returns.
	    		adapter.add(name);
	    	};
			
			// スクロールフラッグが起っているなら最下段にスクロールさせる。
			if (pendingScrollToBottom == true) {
				// The flag is cleared before scrolling so the jump happens once; with 5 names this
				// calls setSelection(4) and shows the last row.
				pendingScrollToBottom = false;
				listView.setSelection(adapter.getCount()-1);
			}
    	}
	}

	@Override
	public void onResume() {
		super.onResume();
		// フラグが立っていないときだけリスト再描画
		if (lastHidden == false) {
			// The scroll flag is cleared after this, so a scroll request made before resume only
			// takes effect through this redraw.
			populateList();
		}
		// スクロールフラッグを戻す。
		pendingScrollToBottom = false;
	}
	
	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
	}

	/**
	 * 状態更新時にリストを再描画する。
	 */
	@Override
	public void onStatusUpdated() {

		populateList();
	}

}
