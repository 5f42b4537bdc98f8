/*
 * Shows a horizontal strip of app icons for one of three pass lists, chosen by the id the fragment
 * was placed under: screen-off, screen-on or Wi-Fi. onCreateView inflates the layout for that id
 * and keeps it in rootView. setupAdapter then reloads the PassList and picks entries by key; for
 * the screen-on and Wi-Fi lists, shared preferences may replace the icons with an unlimited
 * message. setupAdapter runs on resume, on service connection and when the fragment is unhidden,
 * while onStop and hiding empty and drop the adapter. Tapping the strip or its image opens the app
 * list for the same mode.
 */
package jp.co.galsalia.PackeSave.UI;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.daldelin.DebugLog;
import app.daldelin.TimePickerCompat;
import jp.co.galsalia.PackeSave.AppListUtil;
import jp.co.galsalia.PackeSave.PassList;
import jp.co.galsalia.PackeSave.R;

import java.util.ArrayList;
import java.util.List;

public class ApplicationSettingFragment extends BaseFragment implements View.OnClickListener {
	public View rootView = null;
	public ApplicationIconAdapter adapter = null;

	/**
	 * Needs rootView from onCreateView. Each call reloads the pass list and builds a new adapter,
	 * so it can be called repeatedly. An id other than the three known ones is logged and gives an
	 * empty strip.
	 */
	public final void setupAdapter() {
		PassList passList = getPassList();
		passList.reloadPassList();
		final int id = getId();
		ArrayList<PassList.PackageEntry> entries;
		if (id == R.id.application_pass_screen_off) {
			entries = passList.findPackagesByKey("\t_SCR_ANY_\t");
		} else if (id == R.id.application_pass_screen_on) {
			entries = passList.findPackagesByKey("\t_SCR_ON_\t");
		} else if (id == R.id.application_pass_wifi) {
			entries = passList.findPackagesByKey("\t_WIFI_ANY_\t");
		} else {
			DebugLog.log(true, this, "setupAdapter(),unknown passList id");
			entries = new ArrayList<PassList.PackageEntry>();
		}
		HorizontalListView view = (HorizontalListView)rootView.findViewById(R.id.view_pager);
		adapter = null;
		// Only the screen-on and Wi-Fi lists have a switch. When it is on, the adapter holds an
		// empty list and the unlimited message replaces the label. When it is off, the label shows
		// and the adapter stays null, so the saved entries are used below.
		if (id == R.id.application_pass_screen_on || id == R.id.application_pass_wifi) {
			String msg;
			if (id == R.id.application_pass_screen_on) {
				msg = getString(R.string.unlimited_3g_button_text);
			} else {
				msg = getString(R.string.unlimited_wifi_button_text);
			}
			boolean doSetup = true;
			final SharedPreferences pref = activity.getSharedPreferences("packesave_common_settings", Context.MODE_PRIVATE);
			if (id == R.id.application_pass_screen_on) {
				// Defaults to true, so with no stored value the screen-on list shows the message
				// and no icons.
				doSetup = pref.getBoolean("_pass_3g_screenon_switch", true);
			} else {
				// The default is 1. A value of 1 keeps the Wi-Fi message; 2 keeps doSetup but
				// shows the second wifi_block_selections item; any other value, such as 0, sets
				// doSetup to false so the saved entries are listed.
				final int wifiSetting = pref.getInt("_pass_wifi_switch", 1);
				if (wifiSetting == 2) {
					final String[] items = getResources().getStringArray(R.array.wifi_block_selections);
					msg = items[1];
				} else if (wifiSetting != 1) {
					doSetup = false;
				}
			}
			if (doSetup) {
				adapter = new ApplicationIconAdapter(activity, R.layout.icon_row, new ArrayList<PassList.PackageEntry>(0));
				TextView unlimitedMessage = (TextView)rootView.findViewById(R.id.unlimited_text);
				unlimitedMessage.setVisibility(View.VISIBLE);
				unlimitedMessage.setText(msg);
				TextView label = (TextView)rootView.findViewById(R.id.application_setting_label);
				label.setVisibility(View.GONE);
			} else {
				TextView unlimitedMessage = (TextView)rootView.findViewById(R.id.unlimited_text);
				unlimitedMessage.setVisibility(View.GONE);
				TextView label = (TextView)rootView.findViewById(R.id.application_setting_label);
				label.setVisibility(View.VISIBLE);
			}
		}
		// Reached with a null adapter for the screen-off list, for the unknown id, and for a
		// switched-off screen-on or Wi-Fi list.
		if (adapter == null) {
			adapter = new ApplicationIconAdapter(activity, R.layout.icon_row, entries);
		}
		view.setAdapter(adapter);
		// Both listeners go to onClick, which ignores the clicked view and navigates by the
		// fragment id.
		view.setOnClickListener(this);
		final ImageView imageView1 = (ImageView)rootView.findViewById(R.id.imageView1);
		imageView1.setOnClickListener(this);
	}

	/**
	 * Inner adapter in which each row shows one package entry's icon, looked up by its uid.
	 */
	public class ApplicationIconAdapter extends ArrayAdapter<PassList.PackageEntry> {
		public final LayoutInflater inflater;
		public final int iconLayoutRes;

		public ApplicationIconAdapter(final Context context, final int iconLayoutRes, final List<PassList.PackageEntry> items) {
			super(context, iconLayoutRes, items);
			this.iconLayoutRes = iconLayoutRes;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when one is given; otherwise it inflates iconLayoutRes
			// without attaching it to parent.
			View retView = convertView;
			if (retView == null) {
				retView = inflater.inflate(iconLayoutRes, parent, false);
			}
			final ImageView imageView = (ImageView)retView.findViewById(R.id.icon_image);
			final PassList.PackageEntry appInfo = getItem(position);
			if (appInfo != null) {
				// Falls back to the ic_launcher_none drawable when AppListUtil gives no icon; if
				// that is also null, the image view is left as it was.
				Drawable icon = AppListUtil.getIconOrDefault(appInfo.uid, 58);
				if (icon == null) {
					icon = TimePickerCompat.loadDrawable(getContext(), R.drawable.ic_launcher_none);
				}
				if (icon != null) {
					// Both image sources are cleared before the new icon is set, so a recycled row
					// drops its previous icon first; below Android P the drawing cache is also
					// turned off and freed.
					imageView.setImageDrawable(null);
					imageView.setImageBitmap(null);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
						imageView.setDrawingCacheEnabled(false);
						imageView.destroyDrawingCache();
					}
					imageView.setImageDrawable(icon);
				}
			}
			return retView;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Any id other than screen-off or screen-on inflates the Wi-Fi layout, while setupAdapter
		// treats such an id as unknown.
		final int id = getId();
		if (id == R.id.application_pass_screen_off) {
			rootView = inflater.inflate(R.layout.application_pass_screen_off_fragment, container, false);
		} else if (id == R.id.application_pass_screen_on) {
			rootView = inflater.inflate(R.layout.application_pass_screen_on_fragment, container, false);
		} else {
			rootView = inflater.inflate(R.layout.application_pass_wifi_fragment, container, false);
		}
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// After this, rootView is null, so setupAdapter must not run until onCreateView runs
		// again.
		HorizontalListView view = (HorizontalListView)rootView.findViewById(R.id.view_pager);
		if (view != null) {
			view.setAdapter(null);
		}
		rootView = null;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Showing the fragment again rebuilds the strip from the current pass list and settings;
		// hiding it empties and drops the adapter the same way onStop does.
		if (!hidden) {
			setupAdapter();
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
		// Rebuilds the strip when the base class reports the service connection.
		setupAdapter();
	}

	@Override
	public void onResume() {
		super.onResume();
		setupAdapter();
	}

	@Override
	public void onStop() {
		super.onStop();
		// clear empties the adapter's list and notifyDataSetChanged makes the strip redraw empty
		// before the adapter is dropped; setupAdapter creates a fresh one on the next resume or
		// unhide.
		if (adapter != null) {
			adapter.clear();
			adapter.notifyDataSetChanged();
		}
		adapter = null;
	}

	@Override
	public void onClick(View v) {
		// The target list fragment id follows this fragment's own id; any id other than screen-off
		// or screen-on opens the Wi-Fi list.
		final int id = getId();
		if (id == R.id.application_pass_screen_off) {
			host.navigateTo(AppListFragment.class, R.id.app_list_fragment_off);
		} else if (id == R.id.application_pass_screen_on) {
			host.navigateTo(AppListFragment.class, R.id.app_list_fragment_on);
		} else {
			host.navigateTo(AppListFragment.class, R.id.app_list_fragment_wifi);
		}
	}
}
