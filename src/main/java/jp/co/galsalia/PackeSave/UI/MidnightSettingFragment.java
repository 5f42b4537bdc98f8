/*
 * Shows whether midnight blocking is on and, if so, its time range, reading both from the
 * packesave_common_settings file on each resume or unhide. Clicks on the settings button or the
 * image open MidnightPreferenceFragment through host.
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
import android.widget.TextView;

import jp.co.galsalia.PackeSave.R;

public class MidnightSettingFragment extends BaseFragment
	implements View.OnClickListener {
	/** View */
	public View rootView = null;

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
		rootView = inflater.inflate(R.layout.midnight_setting_fragment, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
		rootView = null;
    }

	/**
	 * Update range text
	 */
	public final void refreshRangeText() {
		// Listeners are attached here, so they are re-set on every refresh; this needs rootView,
		// so it must run between onCreateView and onDestroyView.
		Button settingsButton = rootView.findViewById(R.id.midnight_setting_button);
		settingsButton.setOnClickListener(this);

		ImageView view = rootView.findViewById(R.id.imageView1);
		view.setOnClickListener(this);

		// Get preferences
		SharedPreferences preferences = activity.getSharedPreferences(
				"packesave_common_settings",
				Context.MODE_PRIVATE);
		boolean enable = preferences.getBoolean(
				"_block_midnight", false);
		TextView rangeText = rootView.findViewById(R.id.midnight_range_text);
		if (enable) {
			// Times are stored as hour*100+minute: the defaults 0 and 300 split into 0:00 and
			// 3:00, and e.g. 2230 gives hour 22 and minute 30 for the format string.
			int startTime = preferences.getInt(
					"_midnight_start",
					0);
			int endTime = preferences.getInt(
					"_midnight_end",
					300);
			rangeText.setText(String.format(
					getString(R.string.midnight_range_format_text),
					startTime / 100, startTime % 100,
					endTime / 100, endTime % 100));
			rangeText.setVisibility(View.VISIBLE);
			settingsButton.setText(R.string.midnight_on_button_text);
		} else {
			rangeText.setText("");
			rangeText.setVisibility(View.GONE);
			settingsButton.setText(R.string.midnight_off_button_text);
		}
	}

	@Override
    public void onResume() {
        super.onResume();
		refreshRangeText();
    }

	@Override
	public void onHiddenChanged(final boolean hidden) {
		super.onHiddenChanged(hidden);

		if (hidden == false) {
			refreshRangeText();
		}
	}

    @Override
    public void onClick(final View v) {
		// Every registered view leads to the same screen; the clicked view is not checked.
		host.navigateTo(MidnightPreferenceFragment.class, 0);
    }

}
