/*
 * Keeps one of the two IP inputs enabled: the direct radio enables the address field and disables
 * the filter spinner, and the filter radio does the reverse. Any other id, such as -1 when the
 * group is cleared, leaves both as they are.
 */
package jp.co.galsalia.PackeSave.UI;

import android.widget.RadioGroup;

import jp.co.galsalia.PackeSave.R;

/**
 * Switches between direct IP input and IP filter selection.
 */
public final class IpModeCheckedListener implements RadioGroup.OnCheckedChangeListener{

    public final FilterEditFragment fragment;

    public IpModeCheckedListener(FilterEditFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if(checkedId == R.id.radio_ip_direct){
            fragment.rootView.findViewById(R.id.filter_ip_address).setEnabled(true);
            fragment.rootView.findViewById(R.id.radio_ip_filter_select).setEnabled(false);
        }else if(checkedId == R.id.radio_ip_filter){
            fragment.rootView.findViewById(R.id.filter_ip_address).setEnabled(false);
            fragment.rootView.findViewById(R.id.radio_ip_filter_select).setEnabled(true);
        }
    }

}
