/*
 * Shows the user's non-preset pass rules as a list in which each row holds a horizontal strip of
 * app icons for the packages matching that rule's key. reloadFilters rebuilds everything from the
 * PassList: it fetches and reloads the list, sets a fresh FilterListAdapter, and fills it with the
 * rule keys. It runs on service connection, on status updates, when the fragment is shown, and on
 * resume if the fragment was last shown. lastHidden and pendingScroll carry state between these
 * lifecycle callbacks and reloadFilters.
 */
package jp.co.galsalia.PackeSave.UI;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.daldelin.TimePickerCompat;
import app.ui.ClickHandler;
import jp.co.galsalia.PackeSave.AppListUtil;
import jp.co.galsalia.PackeSave.PassRuleMap.PassRule;
import jp.co.galsalia.PackeSave.PassList;
import jp.co.galsalia.PackeSave.PassList.PackageEntry;
import jp.co.galsalia.PackeSave.R;

public class FilterSettingsFragment extends BaseFragment {

	
	/**
	 * Set by reloadFilters before any row is bound; FilterListAdapter.getView reads it to find
	 * each row's packages.
	 */
	public PassList filterManager = null;

	public View rootView = null;


	/**
	 * Starts true, so onResume skips reloading until onHiddenChanged(false) has run at least once.
	 */
	public boolean lastHidden = true;

	
	/**
	 * When true, the next reloadFilters scrolls to the last row and clears the flag.
	 */
	public boolean pendingScroll = false;
	
	public class IconListAdapter extends ArrayAdapter<PackageEntry> {

		public final int layoutId;
		public final LayoutInflater inflater;

		public IconListAdapter(Context context, int resource, List<PackageEntry> objects) {
			super(context, resource, objects);
			layoutId = resource;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused, so the icon must be replaced on every bind.
			View view = (convertView != null) ? convertView : inflater.inflate(layoutId, parent, false);
			ImageView iconImage = (ImageView) view.findViewById(R.id.icon_image);
			PackageEntry pe = getItem(position);
			if (pe != null) {
				Drawable icon = AppListUtil.getIconOrDefault(pe.uid, 58);
				if (icon == null) {
					icon = TimePickerCompat.loadDrawable(getContext(),R.drawable.ic_launcher_none);
				}
				if (icon != null) {
					// Clears the previous icon from the recycled view before the new one is set;
					// below Android P the drawing cache is also disabled and dropped.
					iconImage.setImageDrawable(null);
					iconImage.setImageBitmap(null);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
						iconImage.setDrawingCacheEnabled(false);
						iconImage.destroyDrawingCache();
					}
					iconImage.setImageDrawable(icon);
				}
			}
			return view;
		}
	}

	public static final int ZERO_INDEX = 0;
	public class FilterListAdapter extends ArrayAdapter<String> {

		public static final int DEFAULT_POSITION = 0;
		public final FilterSettingsFragment fragment = FilterSettingsFragment.this;
		public final LayoutInflater inflater;
		public final int layoutId;
		
		public FilterListAdapter(Context context, int resource) {
			super(context, resource);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutId = resource;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			View view = (v != null) ? v : inflater.inflate(layoutId, parent, false);

			HorizontalListView viewPager = (HorizontalListView) view.findViewById(R.id.view_pager);

			String key = getItem(position);
			// Relies on filterManager having been assigned by reloadFilters before this adapter
			// was attached.
			ArrayList<PackageEntry> slist = filterManager.findPackagesByKey(key);
			viewPager.setAdapter(new IconListAdapter(activity, R.layout.icon_row, slist));

			// The second argument selects the action: 0 for the icon strip, 1 for edit, 2 for
			// delete; the position tags set next let the listener locate the row.
			viewPager.setOnClickListener(new FilterItemClickListener(this, 0));
			viewPager.setTag(position);
			view.setTag(position);
			TextView textView = (TextView) view.findViewById(R.id.filter_label);
			
			Button editButton = (Button) view.findViewById(R.id.edit_button);
			Button deleteButton = (Button) view.findViewById(R.id.delete_button);
			PassRule rule = PassList.patternRegistry.get(key);
			String label = rule != null ? rule.label : null;
			// A rule with a label shows that label on one line with no edit or delete buttons;
			// otherwise the raw key is shown on up to two lines and both buttons are wired to this
			// position.
			if (label != null) {
				editButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.GONE);
				textView.setLines(1);
				textView.setMaxLines(1);
				textView.setText(label);
			} else {
				editButton.setVisibility(View.VISIBLE);
				editButton.setTag(position);
				editButton.setOnClickListener(new FilterItemClickListener(this, 1));
				deleteButton.setVisibility(View.VISIBLE);
				deleteButton.setTag(position);
				deleteButton.setOnClickListener(new FilterItemClickListener(this, 2));
				textView.setLines(2);
				textView.setMaxLines(2);
				textView.setText(key);
			}

			return view;
		}
	}

	public final void reloadFilters() {
		// Without an activity no adapter can be built, so the call does nothing.
		if (activity == null) return;
		filterManager = getPassList();
		filterManager.reloadPassList();
		
		FilterListAdapter filterArrayAdapter = new FilterListAdapter(activity,R.layout.filter_app_list);

		ListView filterListView = (ListView) rootView.findViewById(R.id.filter_list_view);
		filterListView.setAdapter(filterArrayAdapter);
		Button addButton = (Button) rootView.findViewById(R.id.filter_add_button);
		addButton.setOnClickListener(new ClickHandler(this));

		// Rows follow the registry's key iteration order; null and preset rules are skipped, so
		// only user-editable keys appear.
		for (String key:filterManager.patternRegistry.keySet()) {
			PassRule rule = filterManager.patternRegistry.get(key);
			if (rule != null &&
				!rule.isPreset())
			{
				filterArrayAdapter.add(key);
			}
		}

		if (pendingScroll) {
			pendingScroll = false;
			// Jumps to the newest row, for example index 4 when five keys were added.
			filterListView.setSelection(filterArrayAdapter.getCount() - 1);
		}
	}

	

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.filter_settings_fragment, container, false);
		// A fresh view starts with no pending scroll.
		pendingScroll = false;
		return rootView;
	}

    @Override
    public void onDestroyView() {
		super.onDestroyView();
	}

    @Override
    public void onDetach() {
		super.onDetach();

		// findViewById returns only the first matching icon strip, so only that strip's adapter is
		// cleared here before the list adapter is detached.
		HorizontalListView viewPager = (HorizontalListView) rootView.findViewById(R.id.view_pager);
		if (viewPager != null) {
			viewPager.setAdapter(null);
		}

		ListView filterListView = (ListView) rootView.findViewById(R.id.filter_list_view);
		if (filterListView != null) {
			filterListView.setAdapter(null);
		}
		rootView = null;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Reloads when shown; the flag decides whether onResume reloads.
		if (!hidden) {
			lastHidden = false;
			reloadFilters();
		} else{
			lastHidden = true;
		}
    }


    @Override
    public
    void onServiceConnected() {
        reloadFilters();
    }

    @Override
    public void onResume() {
		super.onResume();
        // Reloads only if the last hidden-state change made the fragment visible; pendingScroll is
        // cleared afterwards, so a request made before resume is honoured only by this reload.
        if (!lastHidden) {
            reloadFilters();
        }
		pendingScroll = false;
	}


    @Override
    public
	void onStatusUpdated() {
		// Any status change rebuilds the list from the PassList.
		reloadFilters();
    }
}
