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

import java.util.concurrent.atomic.AtomicReference;

import contract.IntentResultContract;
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
        // Registration stays in the constructor because the check below throws once the fragment
        // is past creation, as its message states.
        IntentResultContract resultContract = new IntentResultContract();
        ActivityResultHandler resultHandler = new ActivityResultHandler(this);
        androidx.fragment.app.o_2 registryProvider = new androidx.fragment.app.o_2(this);
        if (b > 1) {
            throw new IllegalStateException("Fragment " + this
                    + " is attempting to registerForActivityResult after being created. Fragments must call registerForActivityResult() before they are created (i.e. initialization, onAttach(), or onCreate()).");
        }
        // This reference is shared by the attach listener and activityLauncher.
        AtomicReference reference = new AtomicReference<>();
        androidx.fragment.app.p_2 attachListener = new androidx.fragment.app.p_2(
                this, registryProvider, reference, resultContract, resultHandler);
        // Register now if already attached, otherwise on attach
        if (b >= 0) {
            attachListener.a();
        } else {
            T.add(attachListener);
        }
        activityLauncher = new androidx.fragment.app.q_2(this, reference, resultContract);
    }

    @Override
    public View T(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        rootView = inflater.inflate(R.layout.registration_fragment, container, false);

        // This is the same store SettingPreferenceFragment edits, so changes made there reach this
        // listener. It must be unregistered in V to stay balanced.
        SharedPreferences pref =
        		activity.getSharedPreferences(
        				"common_settings",
        				Context.MODE_PRIVATE);
        pref.registerOnSharedPreferenceChangeListener(preferenceListener);
        return rootView;

    }

    @Override
    public void V() {
        super.V();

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
					K(R.string.registration_summary_text1).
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
    		// match a target's licenseCode, and are blank otherwise.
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
    				if (licenseCode == target.licenseCode) {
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

    public final androidx.activity.result.c_2<Intent> activityLauncher;

	@Override
    public void b0() {
        D = true;
    	updateView();
    }

	@Override
	public void Y(final boolean hidden) {
		super.Y(hidden);

		if (hidden == false) {
			updateView();
		}
	}

}
