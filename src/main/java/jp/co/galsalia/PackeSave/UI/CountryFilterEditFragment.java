/*
 * Edits one named custom filter made of countries that have CIDR ranges. onCreateView fills the
 * shared countryNames map from the ISO country codes, using names in the default locale, and
 * creates an empty adapter. Each time the fragment is shown, onHiddenChanged reads the filter key
 * and locks the name field when an existing filter is being edited. It then lists every country in
 * CountryCidrFilter.cidrsByCountry, checking those CustomCidrStore already holds. lastHidden,
 * filterName and adapter.dirty then let handleBackPress ask before leaving with unsaved changes.
 */
package jp.co.galsalia.PackeSave.UI;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import jp.co.galsalia.PackeSave.CountryCidrFilter;
import jp.co.galsalia.PackeSave.CustomCidrStore;
import jp.co.galsalia.PackeSave.R;
import app.ui.ClickHandler;
import app.ui.DialogClickListener;
import app.ui.EditTextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CountryFilterEditFragment extends BaseFragment {
	/**
	 * Static and shared by every instance. countryNames maps an ISO code to a display name and is
	 * overwritten key by key in onCreateView, while countryNameList is cleared there and refilled
	 * with the sorted names.
	 */
	public static final HashMap<String, String> countryNames = new HashMap<String, String>();
	public static final List<String> countryNameList = new ArrayList<String>();

	public View rootView = null;
	public CountryFilterAdapter adapter = null;
	public String filterName = "";
	/**
	 * True from view creation until the fragment is shown; handleBackPress acts only while it is
	 * false.
	 */
	public boolean lastHidden = true;

	/**
	 * Each row shows a country name and a check box; dirty starts false and is reset whenever the
	 * fragment is shown.
	 */
	public static class CountryFilterAdapter extends ArrayAdapter<CountryItem> {
		public static final int DEFAULT_ITEM_TYPE = 0;

		public static class CountryRowHolder {
			public TextView labelView;
			public CheckBox checkBox;
		}

		public final LayoutInflater inflater;
		public final int layoutRes;
		public boolean dirty = false;

		public CountryFilterAdapter(final Context context, final int layoutRes) {
			super(context, layoutRes);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.layoutRes = layoutRes;
			dirty = false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			CountryRowHolder holder;

			// A new row is inflated and gets its views and ClickHandler once; a recycled row finds
			// them again through its tag.
			if (convertView == null) {
				holder = new CountryRowHolder();

				view = inflater.inflate(layoutRes, parent, false);
				holder.labelView = (TextView)view.findViewById(R.id.country_label);
				holder.checkBox = (CheckBox)view.findViewById(R.id.country_check);
				holder.checkBox.setOnClickListener(new ClickHandler(this));
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (CountryRowHolder)view.getTag();
			}
			final CountryItem entry = getItem(position);
			if (entry != null) {
				holder.labelView.setText(entry.displayName);
				holder.checkBox.setChecked(entry.selected);
			}
			// the row position is stored as the check box id
			holder.checkBox.setId(position);

			return view;
		}
	}


	public static class CountryItem implements Comparable {
		/**
		 * displayName is the row label, isoCode is the key into cidrsByCountry, and selected is
		 * the check box state.
		 */
		public final String displayName;
		public final String isoCode;
		public boolean selected;

		public CountryItem(String displayName, String isoCode, boolean selected) {
			this.displayName = displayName;
			this.isoCode = isoCode;
			this.selected = selected;
		}

		@Override
		public int compareTo(Object object) {
			final CountryItem other = (CountryItem)object;
			// Orders rows by display name using String.compareTo, which is case-sensitive: "Japan"
			// sorts before "Jordan" because 'a' is less than 'o'.
			return displayName.compareTo(other.displayName);
		}
	}

	/**
	 * There is always an argument Bundle, so getArguments() in onHiddenChanged is not null;
	 * callers add "key" to it.
	 */
	public CountryFilterEditFragment() {
		final Bundle args = new Bundle();
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.country_filter_edit, container, false);
		lastHidden = true;
		// Locale("", code).getCountry() returns the code, such as JP, and getDisplayCountry gives
		// its name in the default locale, such as Japan when that locale is English.
		final String[] countryCodes = Locale.getISOCountries();
		for (final String code : countryCodes) {
			final Locale tmp = new Locale("", code);
			countryNames.put(tmp.getCountry(), tmp.getDisplayCountry());
		}
		countryNameList.clear();
		countryNameList.addAll(countryNames.values());
		java.util.Collections.sort(countryNameList);
		// The adapter starts empty; rows are added each time onHiddenChanged shows the fragment.
		adapter = new CountryFilterAdapter(activity, R.layout.country_filter_edit_item);

		Button addButton = (Button)rootView.findViewById(R.id.country_filter_add_button);
		addButton.setOnClickListener(new ClickHandler(this));

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		rootView = null;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Runs each time the fragment becomes visible, so the list reflects the stored filter at
		// that moment and any earlier unsaved check changes are dropped.
		if (!hidden) {
			lastHidden = false;
			final Bundle args = getArguments();
			final String key = args.getString("key");
			EditText nameView = (EditText)rootView.findViewById(R.id.filter_name);
			// A non-empty key means an existing filter, whose name is shown, copied to filterName
			// and locked. An empty or missing key starts a new filter with a blank, editable name.
			if (!TextUtils.isEmpty(key)) {
				if (nameView != null) {
					nameView.setText(key);
					filterName = key;
					nameView.setEnabled(false);
				}
			} else {
				nameView.setText("");
				filterName = "";
				nameView.setEnabled(true);
			}
			if (nameView != null) {
				nameView.setOnFocusChangeListener(new KeyboardHideFocusListener(this));
			}
			Button addButton = (Button)rootView.findViewById(R.id.country_filter_add_button);
			// The button reads update when a filter is being edited and add when a new one is
			// being made.
			if (!TextUtils.isEmpty(filterName)) {
				addButton.setText(R.string.country_filter_update_button_text);
			} else {
				addButton.setText(R.string.country_filter_add_button_text);
			}
			// Reset before the list is rebuilt, so handleBackPress sees only changes made after
			// the fragment was shown.
			adapter.dirty = false;
			if (activity == null) {
				return;
			}
			adapter.clear();
			final ListView view = (ListView)rootView.findViewById(R.id.country_filter_list_view);
			view.setAdapter(adapter);
			final ArrayList<CountryItem> list = new ArrayList<>();
			// key may be null for a new filter; a null result from getCustomList leaves every
			// country unchecked.
			final List<String> selectedFilters = CustomCidrStore.getCustomList(key);
			// Only countries with an entry in cidrsByCountry are listed. A code with no locale
			// name uses the code itself as its label, so a key XY is shown as XY.
			for (final String code : CountryCidrFilter.cidrsByCountry.keySet()) {
				final boolean selected = selectedFilters != null && selectedFilters.contains(code);
				final String countryName = countryNames.get(code);
				if (countryName != null) {
					list.add(new CountryItem(countryName, code, selected));
				} else {
					list.add(new CountryItem(code, code, selected));
				}
			}
			// Sorted by CountryItem.compareTo, which means by display name.
			java.util.Collections.sort(list);
			adapter.addAll(list);
			view.setOnScrollListener(new KeyboardHidingScrollListener(this));
		} else {
			lastHidden = true;
		}
	}

	@Override
	public boolean handleBackPress() {
		// Back is consumed (returns true) while the editor is shown and the trimmed name differs
		// from filterName or a check box changed. The positive button stays on the
		// screen, and the negative one goes to DialogClickListener.
		if (!lastHidden
				&& (!EditTextUtils.getTrimmedText((EditText)rootView.findViewById(R.id.filter_name)).equals(filterName)
				|| adapter.dirty)) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			if (TextUtils.isEmpty(filterName)) {
				builder.setMessage(R.string.country_filter_cancel_add);
				builder.setCancelable(true).setPositiveButton(R.string.filter_resume_add_text, new NoOpClickListener());
			} else {
				builder.setMessage(R.string.country_filter_cancel_edit);
				builder.setCancelable(true).setPositiveButton(R.string.filter_resume_edit_text, new NoOpClickListener());
			}
			builder.setNegativeButton(R.string.filter_discard_text, new DialogClickListener(this));
			AlertDialog dialog = showDialog(builder);
			dialog.show();
			return true;
		}
		return false;
	}

	/**
	 * Does nothing, but the dialog still closes because AlertDialog buttons dismiss it by default,
	 * and the editor is left as it was.
	 */
	public static class NoOpClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	}
}
