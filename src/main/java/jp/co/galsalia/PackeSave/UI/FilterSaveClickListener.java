/*
 * Validates the filter edit form when save is pressed, then saves the filter or starts address
 * resolution. Checks run in order: a non-blank name, a name not already in filterStore when a new
 * filter is created, an IP address for the address method, a selected IP filter for the filter
 * method, and no other user rule in PassList.patternRegistry equal to the new one. The first
 * failing check shows its message in a one-button dialog and returns. A passing form hands the
 * address to ResolveAddressTask, or for the filter method saves at once and pops the back stack
 * when the fragment is visible and not paused.
 */
package jp.co.galsalia.PackeSave.UI;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.util.Iterator;

import app.ui.EditTextUtils;
import jp.co.galsalia.PackeSave.PassList;
import jp.co.galsalia.PackeSave.PassRuleMap.PassRule;
import jp.co.galsalia.PackeSave.R;

/**
 * Validates the filter edit form and saves the filter.
 */
public final class FilterSaveClickListener implements View.OnClickListener{

    public final FilterEditFragment fragment;
    public final PassList passList;

    public FilterSaveClickListener(FilterEditFragment fragment, PassList passList){
        this.fragment = fragment;
        this.passList = passList;
    }

    @Override
    public void onClick(View v) {
        RadioGroup method_radio = (RadioGroup)fragment.rootView.findViewById(R.id.radio_ip_group);
        Spinner ipFilterSelect = (Spinner)fragment.rootView.findViewById(R.id.radio_ip_filter_select);

        // Alert Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.activity);
        builder.setCancelable(true);
        // One builder serves whichever error arises; only the message set below differs between
        // them.
        builder.setPositiveButton(R.string.ok_button_text, new FilterEditFragment.NoOpClickListener());
        String filterName = EditTextUtils.getTrimmedText((EditText)fragment.rootView.findViewById(R.id.filter_name));
        // check for blank name.
        if(filterName.isEmpty()){
            builder.setMessage(R.string.filter_error_no_name);
            fragment.showDialog(builder).show();
            return;
        }

        Dialog dialog;
        // A null editKey marks a new filter; when editing an existing one the duplicate-name check
        // is skipped.
        if(fragment.editKey == null && FilterEditFragment.filterStore.containsKey(filterName)){
            // check for duplicate name.
            builder.setMessage(R.string.filter_error_duplicate_name);
            dialog = fragment.showDialog(builder);
            dialog.show();
            return;
        }

        String selected = (String) ipFilterSelect.getSelectedItem();
        // filterId is 1 when radio_ip_filter is checked and 0 otherwise, including when no button
        // is checked and the id is -1.
        int filterId = method_radio.getCheckedRadioButtonId() == R.id.radio_ip_filter
                ? 1 : 0;

        // input IP address
        String ipAddress = EditTextUtils.getTrimmedText((EditText)fragment.rootView.findViewById(R.id.filter_ip_address));
        // An empty address is rejected only for the address method; the filter method ignores that
        // field.
        if(ipAddress.isEmpty() && filterId == 0){
            builder.setMessage(R.string.filter_error_no_ip);
            dialog = fragment.showDialog(builder);
            dialog.show();
            return;
        }

        // no IP filter selected
        if(filterId != 0 && TextUtils.isEmpty(selected)){
            builder.setMessage(R.string.filter_error_no_ip_filter);
            dialog = fragment.showDialog(builder);
            dialog.show();
            return;
        }

        // check for a registered filter with the same rule.
        if(passList != null){
            PassRule newRule;
            try{
                newRule = fragment.buildFilter();
            }catch(NumberFormatException e){
                // Text that is no rule yet (a space, a typo, a host name) matches no rule;
                // ResolveAddressTask below normalises it or shows its own message.
                newRule = null;
            }

            String sameName = null;
            Iterator<String> entry =
                    PassList.patternRegistry.keySet().iterator();
            // A null newRule fails the loop condition at once, so text that builds no rule is
            // never compared.
            for(; newRule != null && entry.hasNext(); ){
                String name = entry.next();
                // A rule stored under the form's own name is skipped, so saving an edited filter
                // does not clash with its stored copy.
                if(!name.equals(filterName)){
                    PassRule rule = PassList.patternRegistry.get(name);
                    if(rule != null && !rule.isPreset()){
                        // The first user rule equal to the new one wins and its name goes into the
                        // message.
                        if(PassList.patternRegistry.sameRule(newRule, rule)){
                            sameName = name;
                            break;
                        }
                    }
                }
            }
            if(sameName != null){
                String msg = fragment.getString(R.string.filter_error_same_filter, sameName);
                builder.setMessage(msg);
                dialog = fragment.showDialog(builder);
                dialog.show();
                return;
            }
        }

        // Save the filter.
        if(filterId == 0){
            // The address method does not save here; the trimmed address is passed to
            // ResolveAddressTask.
            fragment.new ResolveAddressTask().execute(ipAddress);
        }else{
            fragment.saveFilter();
            // The back stack is popped only when the fragment is neither hidden nor paused;
            // otherwise the filter is saved and the screen stays.
            if(!fragment.lastHidden && !fragment.paused){
                // Completion of composition.
                fragment.popBackStack();
            }
        }
    }
}
