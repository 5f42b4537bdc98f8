package jp.co.galsalia.PackeSave.UI;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import jp.co.galsalia.PackeSave.R;
import app.billing.LicenseManager;
import app.net.PrefChangeListener;

/**
 * Registration
 */
public class RegistrationFragment extends BaseFragment {
    /** Read by PrefChangeListener; no flag is set. */
    public static final int DEFAULT_FLAG = 0;
	/** View */
    public View rootView = null;
    /**
     * Shared preference listener
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
    		new PrefChangeListener(this);

    /**
     * Constructor
     */
    public RegistrationFragment() {
        // Registration stays in the constructor because registerForActivityResult throws once the
        // fragment is past creation.
        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this));
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        rootView = inflater.inflate(R.layout.registration_fragment, container, false);

        // This is the same store SettingPreferenceFragment edits, so changes made there reach this
        // listener. It must be unregistered in onDestroyView to stay balanced.
        SharedPreferences pref =
        		activity.getSharedPreferences(
        				"common_settings",
        				Context.MODE_PRIVATE);
        pref.registerOnSharedPreferenceChangeListener(preferenceListener);
        return rootView;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        SharedPreferences pref =
        		activity.getSharedPreferences(
        				"common_settings",
        				Context.MODE_PRIVATE);
        pref.unregisterOnSharedPreferenceChangeListener(preferenceListener);

		rootView = null;
    }

    /**
     * Update view
     */
    public final void updateView() {
    	if (LicenseManager.isLicensed(activity) == false) {
    		// Not registrated
    		rootView.findViewById(R.id.registration_screen).setVisibility(View.VISIBLE);
    		rootView.findViewById(R.id.registered_text).setVisibility(View.GONE);

			// Escaped "&lt;" and "&gt;" are turned back into angle brackets so that Html.fromHtml
			// sees real tags and LinkMovementMethod can make the links clickable.
			Spanned style = Html.fromHtml(
					getString(R.string.registration_summary_text1).
							replaceAll("&lt;", "<").replaceAll("&gt;", ">"));
			TextView textView = rootView.findViewById(R.id.registration_text1);
			textView.setText(style);
			textView.setMovementMethod(LinkMovementMethod.getInstance());

    		Button button = rootView.findViewById(R.id.registration_email_button);
    		// The codes 0, 1 and 2 select which registration action each button triggers.
    		button.setOnClickListener(new RegistrationClickListener(this, 0));

    		button = rootView.findViewById(R.id.registration_googleplay_button);
    		button.setOnClickListener(new RegistrationClickListener(this, 1));

    		button = rootView.findViewById(R.id.link_privacy_policy);
    		button.setOnClickListener(new RegistrationClickListener(this, 2));
    	} else {
    		// Already registered
    		rootView.findViewById(R.id.registration_screen).setVisibility(View.GONE);
    		TextView text = rootView.findViewById(R.id.registered_text);
    		text.setVisibility(View.VISIBLE);

    		int licenseCode = LicenseManager.checkLicense(activity);
    		// Codes 1 and 2 leave the text unchanged. Other codes show the "wg" text only if they
    		// match a target's version, and are blank otherwise.
    		switch (licenseCode) {
    		case 3:
    			text.setText(R.string.registrated_by_store);
    			break;
    		case 4:
    			text.setText(R.string.registrated_by_email);
    			break;
    		case 2:
    		case 1:
    			break;
    		default:
    		{
    			int resId = R.string.blank;
    			for (LicenseManager.TargetApp target : LicenseManager.targets) {
    				if (licenseCode == target.version) {
    					resId = R.string.registrated_by_wg;
    					break;
    				}
    			}
    			text.setText(resId);
    			break;
    		}
    		}
			// Once licensed, the fragment leaves itself. host may be null.
			if (host != null) {
				host.popBack();
			}
    	}
    }

    public final ActivityResultLauncher<Intent> activityLauncher;

	@Override
    public void onResume() {
        super.onResume();
    	updateView();
    }

	@Override
	public void onHiddenChanged(final boolean hidden) {
		super.onHiddenChanged(hidden);

		if (hidden == false) {
			updateView();
		}
	}

}
