/*
 * Shows and edits one PassList category, chosen by the fragment's container id: screen off, screen
 * on, Wi-Fi, or a user list keyed by the "BUNDLE_KEY" argument. setupView is the single refresh
 * path. It rebuilds the adapter when needed and shows the review button and, without a license,
 * the remaining-add counter. For the screen-on and Wi-Fi lists it also shows a switch or spinner
 * whose stored setting enables or disables the list. It runs when the fragment is shown, on resume
 * while shown, and on service connection and status updates, the last two forcing a new adapter.
 */
package jp.co.galsalia.PackeSave.UI;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import app.billing.LicenseManager;
import app.daldelin.DebugLog;
import app.daldelin.TelephonyCheck;
import app.daldelin.TimePickerCompat;
import app.ui.NoOpDialogListener;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.galsalia.PackeSave.PassList;
import jp.co.galsalia.PackeSave.R;

public class AppListFragment extends BaseFragment
{
	public static final int DEFAULT_ID = 0;

	/**
	 * Inflated in onCreateView and dropped in onDetach; every view lookup here goes through it.
	 */
	public View rootView = null;
	public ProgressDialog progressDialog = null;
	/**
	 * True from view creation until onHiddenChanged(false), so onResume refreshes only a fragment
	 * that has been shown.
	 */
	public boolean lastHidden = true;
	/**
	 * Kept across refreshes; setupView replaces it only under the conditions it checks.
	 */
	public PassListAdapter adapter = null;

	/**
	 * Gives the fragment a non-null argument bundle from the start, from which the user-list
	 * branches read "BUNDLE_KEY".
	 */
	public AppListFragment()
	{
		Bundle bundle = new Bundle();
		setArguments(bundle);
	}

	/**
	 * Remaining adds are 10 minus the adapter's item count, floored at 0, so 12 items show 0. Each
	 * "[img src=name/]" marker in the formatted text gets an ImageSpan of the drawable with that
	 * name in the app package, sized to one text line. A marker overlapped by a span reaching
	 * beyond it gets no new image. When enabled, the image is drawn normally and made a clickable
	 * registration link; otherwise it is drawn grey at half alpha and is not clickable.
	 */
	private void updateRemainCountText(TextView textView, boolean remainCountEnabled)
	{
		String format = getString(R.string.remain_add_count_text);

		int remainCount = 10 - adapter.items.size();
		if (remainCount < 0)
			remainCount = 0;
		String text = String.format(format, remainCount);

		SpannableString s = new SpannableString(text);
		textView.setVisibility(View.VISIBLE);
		final Pattern pattern = Pattern.compile("\\Q[img src=\\E([a-zA-Z0-9_]+?)\\Q/]\\E");
		final Matcher matcher = pattern.matcher(s);
		while (matcher.find())
		{
			boolean allowAddSpan = true;
			for (final ImageSpan span : s.getSpans(matcher.start(), matcher.end(), ImageSpan.class))
			{
				if (s.getSpanStart(span) < matcher.start() || s.getSpanEnd(span) > matcher.end())
				{
					allowAddSpan = false;
					break;
				}
				s.removeSpan(span);
			}
			String imgName = s.subSequence(matcher.start(1), matcher.end(1)).toString();
			imgName = imgName.trim();
			int imgId = getResources().getIdentifier(imgName, "drawable", activity.getPackageName());
			if (allowAddSpan)
			{
				Drawable d = TimePickerCompat.loadDrawable(getActivity(), imgId);
				if (remainCountEnabled)
				{
					d.clearColorFilter();
					d.setAlpha(255);
				}
				else
				{
					final float ratio = 0.0f;

					// mutate gives this drawable its own state, so the grey filter and alpha do
					// not change other drawables loaded from the same resource.
					d = d.mutate();
					final ColorMatrix matrix = new ColorMatrix();
					matrix.setSaturation(ratio);
					final ColorFilter cf = new ColorMatrixColorFilter(matrix);
					d.setAlpha(128);
					d.setColorFilter(cf);
				}
				d.setBounds(0, 0, textView.getLineHeight(), textView.getLineHeight());
				s.setSpan(new ImageSpan(d), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (remainCountEnabled)
				{
					s.setSpan(new RegistrationLinkSpan(this), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					textView.setMovementMethod(LinkMovementMethod.getInstance());
				}
			}
		}
		textView.setText(s);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
		{
			textView.setDrawingCacheEnabled(false);
		}
	}

	/**
	 * Enables or disables the add form and the list with all their children, re-renders the
	 * counter to match if it is visible, and notifies the adapter so the rows are redrawn.
	 */
	void setListDisabled(boolean disable)
	{
		TextView remainCount = (TextView) rootView.findViewById(R.id.add_remain_count);
		ViewGroup addForm = (ViewGroup) rootView.findViewById(R.id.linearLayoutAdd);
		ListView list = (ListView) rootView.findViewById(R.id.app_list_view);

		if (disable)
		{
			setEnabledRecursive(false, addForm);
			setEnabledRecursive(false, list);
			if (remainCount != null && remainCount.getVisibility() == View.VISIBLE)
			{
				remainCount.setEnabled(false);
				updateRemainCountText(remainCount, false);
			}
		}
		else
		{
			setEnabledRecursive(true, addForm);
			setEnabledRecursive(true, list);
			if (remainCount != null && remainCount.getVisibility() == View.VISIBLE)
			{
				remainCount.setEnabled(true);
				updateRemainCountText(remainCount, true);
			}
		}
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Depth first; each nested group is set in the loop and again on entry, with the same value.
	 */
	private void setEnabledRecursive(boolean enable, ViewGroup v)
	{
		v.setEnabled(enable);
		int count = v.getChildCount();
		for (int i = 0; i < count; i++)
		{
			View child = v.getChildAt(i);
			child.setEnabled(enable);
			if (child instanceof ViewGroup)
			{
				ViewGroup childVG = (ViewGroup) child;
				setEnabledRecursive(enable, childVG);
			}
		}
	}

	/**
	 * The user list shows its "BUNDLE_KEY" argument as the title and keeps the old text if that is
	 * absent.
	 */
	void updateAddButtonText()
	{
		TextView addButton = (TextView) rootView.findViewById(R.id.text);
		if (addButton == null)
			return;
		if (getId() == R.id.app_list_fragment_off)
			addButton.setText(R.string.application_pass_screen_off_text_long);
		else if (getId() == R.id.app_list_fragment_on)
			addButton.setText(R.string.application_pass_screen_on_text_long);
		else if (getId() == R.id.app_list_fragment_wifi)
			addButton.setText(R.string.application_pass_wifi_text_long);
		else if (getId() == R.id.app_list_fragment_user)
		{
			if (this.getArguments() != null)
			{
				String title = this.getArguments().getString("BUNDLE_KEY");
				if (title != null)
				{
					addButton.setText(title);
				}
			}
		}
		else
		{
			DebugLog.log(true, this, "setAddButtonText(),Unknown fragment id=" + getId());
		}


		TextView remainCount = (TextView) rootView.findViewById(R.id.add_remain_count);
		if (remainCount == null)
		{
			return;
		}
		// The counter appears only without a license and once an adapter exists. It keeps the
		// view's current enabled state, so a list disabled by setListDisabled stays grey.
		if (!LicenseManager.isLicensed(activity))
		{
			if (adapter != null)
			{
				remainCount.setVisibility(View.VISIBLE);
				updateRemainCountText(remainCount, remainCount.isEnabled());
			}
			else
			{
				remainCount.setVisibility(View.GONE);
			}
		}
		else
		{
			remainCount.setVisibility(View.GONE);
		}
	}

	/**
	 * Any progress dialog is dismissed first, even when no activity is attached and the method
	 * returns early.
	 */
	private void setupView(boolean fromService)
	{
		if (this.progressDialog != null)
		{
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}

		if (activity == null)
			return;

		Button reviewButton = (Button) rootView.findViewById(R.id.app_review_button);
		boolean showReviewButton = false;
		SharedPreferences common = activity.getSharedPreferences("common_settings", Context.MODE_PRIVATE);
		// A stored 0 means no value has been recorded, and only then is the install date checked.
		long reviewClickTime = common.getLong("_data3_", 0L);

		// Show the review button once a month has passed since installation
		if (reviewClickTime == 0L)
		{
			try
			{
				final String packageName = activity.getPackageName();
				final PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);

				final Date date = new Date(packageInfo.firstInstallTime);
				final Calendar current = Calendar.getInstance();
				Calendar beforeMonth = (Calendar) current.clone();
				beforeMonth.setTime(date);
				// Calendar clamps to the month's end, so an app installed on 31 January shows the
				// button only after 28 or 29 February.
				beforeMonth.add(Calendar.MONTH, 1);
				if (beforeMonth.before(current))
					showReviewButton = true;
			}
			catch (final PackageManager.NameNotFoundException e)
			{
				// If the package info cannot be read, the button stays hidden.
				DebugLog.log(true, null, "setupView, NameNotFoundException." + e);
			}
		}
		if (showReviewButton)
		{
			reviewButton.setVisibility(View.VISIBLE);
			reviewButton.setOnClickListener(new AppListClickListener(this, 0));
		}
		else
			reviewButton.setVisibility(View.GONE);

		Button addButton = (Button) rootView.findViewById(R.id.add_button);
		ListView listView = (ListView) rootView.findViewById(R.id.app_list_view);

		PassList passList = this.getPassList();
		if (passList != null)
		{
			// After a reported removal, the cache is rebuilt before the reload and the notice
			// dialog is shown after it.
			boolean removed = passList.consumeRemovedFlag();
			if (removed)
			{
				passList.rebuildCache();
			}
			passList.reloadPassList();

			if (removed)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
				builder.setMessage(R.string.application_uninstalled_toast);
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.ok_button_text, NoOpDialogListener.appListDismiss);
				showDialog(builder).show();
			}
			// A new adapter is built when none exists, when the call comes from the service, or on
			// every call for the user list. Unknown ids, or a user list without a key, leave the
			// previous adapter in place. updateAddButtonText runs after the adapter is assigned so
			// the counter counts its items.
			if (this.adapter == null || fromService || this.getId() == R.id.app_list_fragment_user)
			{
				if (this.getId() == R.id.app_list_fragment_off)
				{
					adapter = new PassListAdapter(passList, "\t_SCR_ANY_\t", activity, this);
				}
				else if (this.getId() == R.id.app_list_fragment_on)
				{
					adapter = new PassListAdapter(passList, "\t_SCR_ON_\t", activity, this);
				}
				else if (this.getId() == R.id.app_list_fragment_wifi)
				{
					adapter = new PassListAdapter(passList, "\t_WIFI_ANY_\t", activity, this);
				}
				else if (this.getId() == R.id.app_list_fragment_user)
				{
					if (this.getArguments() != null)
					{
						String key = this.getArguments().getString("BUNDLE_KEY");
						if (key != null)
						{
							adapter = new PassListAdapter(passList, key, activity, this);
						}
					}
				}
				else
				{
					DebugLog.log(true, this, "setupAdapter(),Unknown fragment id=" + getId());
				}
				updateAddButtonText();
				if (adapter != null)
					listView.setAdapter(adapter);
			}
			else
			{
				updateAddButtonText();
			}
			addButton.setEnabled(true);
			addButton.setOnClickListener(new AppListClickListener(this, 1));

			SwitchCompat limitSwitch = (SwitchCompat) rootView.findViewById(R.id.limitted_switch);
			if (limitSwitch != null)
			{
				// The do-while(false) lets break leave the block early.
				do
				{
					if (this.getId() == R.id.app_list_fragment_on)
					{
						limitSwitch.setVisibility(View.VISIBLE);
						common = activity.getSharedPreferences("packesave_common_settings", Context.MODE_PRIVATE);
						// The switch shows the opposite of the stored flag: the default true
						// leaves it unchecked and the list disabled. The listener is attached
						// after setChecked, so that call does not reach the listener created here.
						boolean pass3gOnLimit = common.getBoolean("_pass_3g_screenon_switch", true);
						limitSwitch.setChecked(pass3gOnLimit == false);
						setListDisabled(pass3gOnLimit);
						limitSwitch.setOnCheckedChangeListener(new CheckedChangeListener(this));
					}
					else
					{
						limitSwitch.setVisibility(View.GONE);
						break;
					}
				} while (false);
			}

			LinearLayout wifiBlockLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutWifi);
			if (wifiBlockLayout != null)
			{
				do
				{
					if (this.getId() == R.id.app_list_fragment_wifi)
					{
						// Without telephony support the Wi-Fi block is hidden and the list keeps
						// its current enabled state.
						if (!TelephonyCheck.telephonySupported)
						{
							wifiBlockLayout.setVisibility(View.GONE);
							break;
						}
						final Spinner blockSpinner = (Spinner) wifiBlockLayout.findViewById(R.id.block_type_spinner);

						wifiBlockLayout.setVisibility(View.VISIBLE);
						common = activity.getSharedPreferences("packesave_common_settings", Context.MODE_PRIVATE);
						// Stored modes 1, 2 and 3 map to spinner positions 0, 1 and 2, and only
						// mode 3 enables the list; any other stored value changes neither.
						int mode = common.getInt("_pass_wifi_switch", 1);
						switch (mode)
						{
							default:
							{
								break;
							}
							case 1:
							{
								blockSpinner.setSelection(0);
								setListDisabled(true);
								break;
							}
							case 2:
							{
								blockSpinner.setSelection(1);
								setListDisabled(true);
								break;
							}
							case 3:
							{
								blockSpinner.setSelection(2);
								setListDisabled(false);
								break;
							}
						}

						blockSpinner.setOnItemSelectedListener(
							new AdapterView.OnItemSelectedListener()
							{
								@Override
								public void onNothingSelected(AdapterView<?> parent)
								{
								}

								@Override
								public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
								{
									SharedPreferences.Editor editor = activity.getSharedPreferences("packesave_common_settings", Context.MODE_PRIVATE).edit();
									// Inverse of the mapping above; positions outside 0 to 2 write
									// nothing. The mode is saved with apply, and
									// updateAddButtonText then refreshes the counter for the new
									// enabled state.
									switch (position)
									{
										default:
										{
											break;
										}
										case 0:
										{
											setListDisabled(true);
											editor.putInt("_pass_wifi_switch", 1);
											break;
										}
										case 1:
										{
											setListDisabled(true);
											editor.putInt("_pass_wifi_switch", 2);
											break;
										}
										case 2:
										{
											setListDisabled(false);
											editor.putInt("_pass_wifi_switch", 3);
											break;
										}
									}
									editor.apply();
									updateAddButtonText();
								}
							}
						);
					}
					else
					{
						wifiBlockLayout.setVisibility(View.GONE);
						break;
					}
				} while (false);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_app_list, container, false);
		// Starts as hidden so onResume does nothing until the fragment has been shown.
		lastHidden = true;
		return rootView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// The adapter is detached from the list before the view reference is dropped.
		ListView lv = (ListView) rootView.findViewById(R.id.app_list_view);
		if (lv != null)
			lv.setAdapter(null);
		rootView = null;
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		// Only showing the fragment triggers a refresh, and that refresh does not force a new
		// adapter.
		if (!hidden)
		{
			lastHidden = false;
			setupView(false);
		}
		else
		{
			lastHidden = true;
		}
	}

	@Override
	public void onServiceConnected()
	{
		// setupView(true) always builds a new adapter for the known list ids.
		setupView(true);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Refreshes only while shown.
		if (!lastHidden)
			setupView(false);
	}

	@Override
	public void onStatusUpdated()
	{
		// Same forced rebuild as on service connection.
		setupView(true);
	}
}
