/*
 * Edits one rule of the static PassRuleMap through a form. populateForm fills the form from the
 * rule named by the "key" argument, or blanks it to add one, and snapshots every control.
 * handleBackPress compares the form with that snapshot to warn before edits are lost. saveFilter
 * turns the radio groups, address text and custom-list spinner into a PassRule and stores it under
 * the trimmed name. ResolveAddressTask checks the comma-separated address list off the UI thread,
 * rewrites each host name as "[name]address", saves, and pops the back stack when the form is
 * shown and resumed, which lastHidden and paused track.
 */
package jp.co.galsalia.PackeSave.UI;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;

import androidx.appcompat.app.AlertDialog;

import app.daldelin.AsyncTask;
import app.ui.DialogCancelListener;
import app.ui.DialogClickListener;
import app.ui.EditTextUtils;
import jp.co.galsalia.PackeSave.CustomCidrStore;
import jp.co.galsalia.PackeSave.PassList;
import jp.co.galsalia.PackeSave.PassRuleMap;
import jp.co.galsalia.PackeSave.R;

public class FilterEditFragment extends BaseFragment {
    /**
     * Shared by all instances. populateForm replaces it with PassList.patternRegistry when a
     * PassList is available, the edit branch reads from it, and saveFilter writes to it.
     */
    public static PassRuleMap		filterStore = null;
    /**
     * Inflated in onCreateView and cleared in onDestroyView. Every form method looks up its views
     * through it, so those methods must run only while the view exists.
     */
    public View					rootView = null;
    /**
     * Read from the "key" argument. Null means the form adds a new rule; otherwise it edits the
     * rule stored under this name.
     */
    public String					editKey = null;
    /**
     * True from view creation until onHiddenChanged(false). onResume, handleBackPress and the
     * resolve task act on the form only when it is false.
     */
    public boolean					lastHidden = true;
    /**
     * Set in onPause and cleared in onResume. The resolve task pops the back stack only when it is
     * false.
     */
    public boolean					paused = true;
    /**
     * Set by populateForm when it stripped "[host]" prefixes from the stored address, so
     * handleBackPress knows the shown text differs from what is stored.
     */
    public boolean					addressNormalized = false;

    /**
     * Snapshot of the form taken at the end of populateForm. handleBackPress compares every
     * control against these values to decide whether edits would be lost.
     */
    public String					originalName = "";
    public String					originalAddress = "";
    public String					originalSelection = "";
    public int						originalPermitId = R.id.filter_permit;
    public int						originalConnectionId = R.id.filter_connection_any;
    public int						originalStateId = R.id.filter_connection_any;
    public boolean					originalIpFilterMode = false;

    /**
     * Installs an empty arguments Bundle so populateForm can read "key" without a null check. A
     * key placed in it selects edit mode.
     */
    public FilterEditFragment() {
        setArguments(new Bundle());
    }

    /**
     * Button action that does nothing extra. The dialog still closes when the button is pressed,
     * so it serves as the OK or keep-editing choice.
     */
    public static class NoOpClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }
    /**
     * Outcome of a resolve run. errorResId is 0 on success, and then result holds the rewritten
     * list; errorArg, when set, fills the error message's format argument.
     */
    public static class ResolveResult {
        public int		errorResId = 0;
        public String	errorArg = null;
        public String	result = null;
    }
    /**
     * Checks and rewrites the address list in the background. onPreExecute shows a spinner,
     * doInBackground returns a ResolveResult (or null when cancelled), and onPostExecute reports
     * the error or stores the rewritten list.
     */
    public class ResolveAddressTask extends AsyncTask {
        /**
         * Fragment and activity are held weakly and checked for null before use, so a run that
         * outlives them shows nothing.
         */
        public final WeakReference<FilterEditFragment>
                        fragmentRef = new WeakReference<FilterEditFragment>(FilterEditFragment.this);
        /**
         * Captures the activity at the moment the task object is created, not when the run
         * finishes.
         */
        public final WeakReference<androidx.fragment.app.FragmentActivity>
                        activityRef = new WeakReference<androidx.fragment.app.FragmentActivity>(FilterEditFragment.this.getActivity());
        public ProgressDialog		progressDialog = null;

        @Override
        public void onPreExecute() {
            Activity activity = activityRef.get();
            // With no activity there is no progress dialog; onPostExecute handles progressDialog
            // still being null.
            if (activity != null) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(activity.getString(R.string.filter_ip_check_progress_text));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Cancelling the dialog is routed to a listener that is given this task.
                progressDialog.setOnCancelListener(new DialogCancelListener(this));
                progressDialog.show();
            }
        }
        @Override
        public Object doInBackground(Object params) {
            ResolveResult	result = new ResolveResult();
            String			ipAddress = (String)params;
            StringBuilder	sb = new StringBuilder();
            // Entries are comma-separated, each a single address or host, or a range "from-to".
            // Splitting with limit 0 drops trailing empty strings, so an entry such as "-" yields
            // no pieces and is skipped, and "x-" yields just "x".
            for (String e : ipAddress.split(",", 0)) {
                String[] names = e.trim().split("-", 0);
                final int nameLen = names.length;
                for (int n = 0; n < nameLen; n++) {
                    names[n] = names[n].trim();
                }
                if (nameLen < 1) {
                    continue;
                } else if (nameLen > 2) {
                    result.errorResId = R.string.filter_error_ip_address;
                    return(result);
                } else if (nameLen == 1 && names[0].length() == 0) {
                    continue;
                } else if (nameLen == 2) {
                    if (names[0].length() == 0) {
                        if (names[1].length() == 0) {
                            continue;
                        }
                        String word = names[1];
                        names = new String[1];
                        names[0] = word;
                    } else if (names[1].length() == 0) {
                        String word = names[0];
                        names = new String[1];
                        names[0] = word;
                    }
                }
                for (int n = 0, nlen = names.length; n < nlen; n++) {
                    String name = names[n];
                    if (!name.matches("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$")) {
                        try {
                            InetAddress addr = InetAddress.getByName(name);
                            if (addr != null) {
                                // The typed name is kept in brackets before the numeric address; a
                                // host h becomes "[h]" followed by its address, which lets
                                // populateForm show the name again later.
                                name = "[" + name + "]" + addr.getHostAddress();
                                names[n] = name;
                            }
                        } catch (UnknownHostException ex) {
                            // The first name that cannot be resolved stops the whole run and is
                            // named in the error message.
                            result.errorResId = R.string.filter_error_host_address;
                            result.errorArg = name;
                            return(result);
                        }
                    }
                    // Checked after each name, so a cancelled run stops between lookups and
                    // returns null, which onPostExecute treats as nothing to report.
                    if (cancelled) return(null);
                }
                sb.append(names[0]);
                if (names.length > 1) {
                    sb.append("-");
                    sb.append(names[1]);
                }
                sb.append(",");
            }
            // If every entry was skipped, the builder stays empty and this is reported as no
            // address, not as an empty success.
            if (sb.length() == 0) {
                result.errorResId = R.string.filter_error_no_ip;
            } else {
                result.result = sb.toString();
            }
            return(result);
        }
        @Override
        public void disp_cancel() {
            // Shown when the run is cancelled, if the activity still exists.
            Activity activity = activityRef.get();
            if (activity != null) {
                Toast toast = Toast.makeText(activity, R.string.filter_abort_dns_check_text, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
        @Override
        public void onPostExecute(Object resultObject) {
            ResolveResult result = (ResolveResult)resultObject;
            // The spinner is dismissed whatever the outcome, including cancellation.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (result != null) {
                Activity activity = activityRef.get();
                FilterEditFragment fragment = fragmentRef.get();
                if ((activity != null) && (fragment != null)) {
                    AlertDialog.Builder aBuilder = new AlertDialog.Builder(activity);
                    aBuilder.setCancelable(true);
                    aBuilder.setPositiveButton(R.string.ok_button_text, new NoOpClickListener());
                    // A non-zero resource id means failure; the message is formatted with errorArg
                    // when one was set.
                    if (result.errorResId != 0) {
                        if (result.errorArg != null) {
                            aBuilder.setMessage(activity.getString(result.errorResId, result.errorArg));
                        } else {
                            aBuilder.setMessage(result.errorResId);
                        }
                        fragment.showDialog(aBuilder).show();
                    } else {
                        String ipAddress = result.result;
                        if (ipAddress.isEmpty()) {
                            aBuilder.setMessage(R.string.filter_error_no_ip);
                            fragment.showDialog(aBuilder).show();
                        } else {
                            // Removes the comma added after the last entry, giving a plain list.
                            ipAddress = ipAddress.substring(0, ipAddress.length() - 1);
                            EditText ipAddressField = (EditText) fragment.rootView.findViewById(R.id.filter_ip_address);
                            ipAddressField.setText(ipAddress);
                            // The rewritten text is saved by the same path as a normal save, so
                            // the stored rule carries the "[host]" forms.
                            fragment.saveFilter();
                            // This only runs while the fragment is both shown and resumed.
                            if (!fragment.lastHidden && !fragment.paused) {
                                fragment.popBackStack();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the current controls into a new rule without storing it. The checked permit button
     * decides whether the address text goes to the pass list or the block list; the other stays
     * empty.
     */
    public final PassRuleMap.PassRule buildFilter() {
        RadioGroup permitGroup = (RadioGroup) rootView.findViewById(R.id.filter_permit_group);
        RadioGroup connectionGroup = (RadioGroup) rootView.findViewById(R.id.filter_connection_group);
        RadioGroup stateGroup = (RadioGroup) rootView.findViewById(R.id.filter_state_group);
        EditText ipAddressField = (EditText) rootView.findViewById(R.id.filter_ip_address);

        int permitId = permitGroup.getCheckedRadioButtonId();
        int connectionId = connectionGroup.getCheckedRadioButtonId();
        int stateId = stateGroup.getCheckedRadioButtonId();
        String ipAddress = ipAddressField.getText().toString();
        String passIp = "";
        String blockIp = "";
        boolean isPassFilter;
        if (permitId == R.id.filter_permit) {
            isPassFilter = true;
            passIp = (ipAddress == null)? "" : ipAddress;
        } else {
            isPassFilter = false;
            blockIp = (ipAddress == null)? "" : ipAddress;
        }
        boolean isIpFilterSelected;
        // Custom-list mode counts as selected only when its own button is checked; with no button
        // checked the rule is direct.
        int       radio_ip_check_mode = ((RadioGroup) rootView.findViewById(R.id.radio_ip_group)).getCheckedRadioButtonId();
        if(radio_ip_check_mode == R.id.radio_ip_filter)  isIpFilterSelected = true;
               else isIpFilterSelected = false;

        // The spinner item is a custom list name, or "" when the spinner is empty.
        String    selected_item = (String) ((Spinner)  rootView.findViewById(R.id.radio_ip_filter_select)).getSelectedItem();
        if (selected_item == null) selected_item = "";

        // Connection and state choices set the constructor's first four flags. Wifi with state on
        // gives false,true,false,false, and wifi with any state gives true,true,false,false. Any
        // other connection with state on gives false,false,false,true, and otherwise
        // false,false,true,true. Connection "any" and no checked connection both take the non-wifi
        // branch. The integer argument here is always 0.
        PassRuleMap.PassRule	filter;
        if (connectionId == R.id.filter_connection_wifi) {
            if (stateId == R.id.filter_state_on) {
                filter = new PassRuleMap.PassRule(false, true,
                        false, false, passIp, blockIp, 0, isPassFilter,selected_item,isIpFilterSelected);
            } else {
                filter = new PassRuleMap.PassRule(true, true,
                        false, false, passIp, blockIp, 0, isPassFilter,selected_item,isIpFilterSelected);
            }
        } else {
            if (stateId == R.id.filter_state_on) {
                filter = new PassRuleMap.PassRule(false, false,
                        false, true, passIp, blockIp, 0, isPassFilter,selected_item,isIpFilterSelected);
            } else {
                filter = new PassRuleMap.PassRule(false, false,
                        true, true, passIp, blockIp, 0, isPassFilter,selected_item,isIpFilterSelected);
            }
        }
        return(filter);
    }

    /**
     * Stores the built rule under the trimmed name, replacing any rule with that name, then
     * persists the map and notifies the pass list's listeners. In edit mode the name field is
     * disabled, so the edited rule keeps its key.
     */
    public final void saveFilter() {
        PassRuleMap.PassRule filter = buildFilter();
        EditText nameField = (EditText) rootView.findViewById(R.id.filter_name);
        String name = EditTextUtils.getTrimmedText(nameField);

        filterStore.put(name, filter);
        filterStore.save();
        if (getPassList() != null) getPassList().notifyListeners();
    }

    /**
     * Fills the form from editKey's rule, or blanks it for adding, then snapshots every control
     * for handleBackPress. It runs each time the fragment is shown, or resumed while shown, so
     * unsaved edits are replaced by the stored values.
     */
    public final void populateForm() {
        Bundle args = getArguments();
        editKey = args.getString("key");
        PassList passList = getPassList();
        if (passList != null) {
            filterStore = PassList.patternRegistry;
        }
        // Each fill starts the form scrolled to the top.
        if (rootView instanceof ScrollView) {
            rootView.scrollTo(0, 0);
        }

        Button addButton = (Button) rootView.findViewById(R.id.filter_add_button);
        if (editKey == null) {
            addButton.setText(R.string.filter_add_button_text);
        } else {
            addButton.setText(R.string.filter_update_button_text);
        }
        // The save listener receives this fragment and the pass list, which may be null.
        addButton.setOnClickListener(new FilterSaveClickListener(this, passList));
        RadioGroup  ip_direct_filter_check_group = (RadioGroup) rootView.findViewById(R.id.radio_ip_group);

        // Spinner choices are the names of the stored custom lists, in the map's key order.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (String key : CustomCidrStore.loadCustomLists().keySet()) adapter.add(key);
        Spinner radio_ip_filter_select = (Spinner) rootView.findViewById(R.id.radio_ip_filter_select);

        radio_ip_filter_select.setAdapter(adapter);

        // With no custom lists, custom-list mode cannot be chosen: direct mode is checked, and
        // both the spinner and its radio button are disabled.
        if(adapter.getCount() <= 0)
        {
            ip_direct_filter_check_group.check(R.id.radio_ip_direct);
            radio_ip_filter_select.setEnabled(false);
            rootView.findViewById(R.id.radio_ip_filter).setEnabled(false);
        }
        else
        {
            radio_ip_filter_select.setEnabled(true);
            rootView.findViewById(R.id.radio_ip_filter).setEnabled(true);
        }

        ip_direct_filter_check_group.setOnCheckedChangeListener(new IpModeCheckedListener(this));

        RadioGroup connectionGroup = (RadioGroup) rootView.findViewById(R.id.filter_connection_group);
        RadioGroup permitGroup = (RadioGroup) rootView.findViewById(R.id.filter_permit_group);
        RadioGroup stateGroup = (RadioGroup) rootView.findViewById(R.id.filter_state_group);
        TextView titleView = (TextView) rootView.findViewById(R.id.filter_edit_title);
        EditText nameField = (EditText) rootView.findViewById(R.id.filter_name);
        EditText addressField = (EditText) rootView.findViewById(R.id.filter_ip_address);

        if (editKey == null) {
            nameField.setText("");
            nameField.setEnabled(true);
            addressField.setText("");
            titleView.setText(R.string.filter_add_filter_title);
            ((RadioButton) rootView.findViewById(R.id.filter_permit)).setChecked(true);
            connectionGroup.clearCheck();
            ((RadioButton) rootView.findViewById(R.id.filter_state_any)).setChecked(true);
            ((RadioButton) rootView.findViewById(R.id.filter_connection_any)).setChecked(true);

            // ip filter select
            ip_direct_filter_check_group.clearCheck();
            ((RadioButton) rootView.findViewById(R.id.radio_ip_direct)).setChecked(true);
        } else {
            titleView.setText(R.string.filter_edit_filter_title);
            // A key with no stored rule leaves the name, address and buttons as they were and
            // changes only the title.
            PassRuleMap.PassRule filter = filterStore.get(editKey);
            if (filter != null) {
                nameField.setText(editKey);
                nameField.setEnabled(false);
                if (filter.isPassFilter) {
                    addressField.setText(filter.passIp);
                    ((RadioButton) rootView.findViewById(R.id.filter_permit)).setChecked(true);
                } else {
                    addressField.setText(filter.blockIp);
                    ((RadioButton) rootView.findViewById(R.id.filter_deny)).setChecked(true);
                }
                connectionGroup.clearCheck();
                // A rule with screenOff or wifiOff shows state "any", and one with screenOff or
                // screenOn shows connection "any". All other rules show state on or wifi.
                if (filter.screenOff || filter.wifiOff) {
                    ((RadioButton) rootView.findViewById(R.id.filter_state_any)).setChecked(true);
                } else {
                    ((RadioButton) rootView.findViewById(R.id.filter_state_on)).setChecked(true);
                }
                if (filter.screenOff || filter.screenOn) {
                    ((RadioButton) rootView.findViewById(R.id.filter_connection_any)).setChecked(true);
                } else {
                    ((RadioButton) rootView.findViewById(R.id.filter_connection_wifi)).setChecked(true);
                }
                // ip filter select
                ip_direct_filter_check_group.clearCheck();
                if(!filter.selectCountry)
                {
                    ((RadioButton) rootView.findViewById(R.id.radio_ip_direct)).setChecked(true);
                }
                else
                {
                    ((RadioButton) rootView.findViewById(R.id.radio_ip_filter)).setChecked(true);
                }

                // Selects the rule's custom list in the spinner by matching its name.
                radio_ip_filter_select.setSelection(adapter.getPosition(filter.country));
            }
        }
        originalName = EditTextUtils.getTrimmedText(nameField);
        originalAddress = EditTextUtils.getTrimmedText(addressField);
        // Strip the "[host]" prefixes that resolved entries carry, keeping only the host names
        StringBuffer sb = new StringBuffer();
        String[] adrList = originalAddress.split(",", 0);
        boolean connect = true;
        boolean norm = false;
        for (String adr : adrList) {
            String[] elems = adr.trim().split("-", 0);
            if (!connect) sb.append(',');
            connect = false;
            boolean conn = true;
            for (String elem : elems) {
                int pos;
                pos = elem.indexOf('[');
                if (pos >= 0) {
                    pos++;
                    int pos2 = elem.indexOf(']');
                    if (pos2 > pos) {
                        elem = elem.substring(pos, pos2);
                        norm = true;
                    }
                }
                if (!conn) sb.append('-');
                conn = false;
                sb.append(elem);
            }
        }
        // The field is rewritten only when a prefix was found. The stripped text also becomes
        // originalAddress, so the rewrite alone does not count as an unsaved edit.
        if (norm) {
            addressField.setText(originalAddress = sb.toString());
            addressNormalized = true;
        }
        originalPermitId = permitGroup.getCheckedRadioButtonId();
        originalConnectionId = connectionGroup.getCheckedRadioButtonId();
        originalStateId = stateGroup.getCheckedRadioButtonId();
        // A null spinner item is stored as "", the same conversion handleBackPress applies.
        originalSelection = (String) radio_ip_filter_select.getSelectedItem();
        if (originalSelection == null) originalSelection = "";
        originalIpFilterMode = (ip_direct_filter_check_group.getCheckedRadioButtonId() == R.id.radio_ip_filter);
        // Both text fields get the same kind of focus listener, told apart by the index argument.
        nameField.setOnFocusChangeListener(new KeyboardHideFocusListener(this, 0));
        addressField.setOnFocusChangeListener(new KeyboardHideFocusListener(this, 1));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.filter_edit_fragment, container, false);
        // Starting true stops onResume from filling the form until onHiddenChanged(false) shows
        // it.
        lastHidden = true;
        return(rootView);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Form methods must not run again until onCreateView sets the view anew.
        rootView = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The form is refilled from the store whenever it is shown, and lastHidden is false while
        // it is shown.
        if (!hidden) {
            // Cleared before populateForm, so later resumes and back presses see the form as
            // shown.
            lastHidden = false;
            populateForm();
        } else {
            lastHidden = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the fragment as paused so the resolve task will not pop the back stack meanwhile.
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the fragment as resumed so a finishing resolve task may pop the back stack.
        paused = false;
        // The form is refilled on resume only while it is shown.
        if (!lastHidden) {
            populateForm();
        }
    }

    @Override
    public boolean handleBackPress() {
        // Returning true consumes the back press. All checks run only while the form is shown.
        if (!lastHidden) {
            // Reads the same controls populateForm snapshotted, converting a null spinner item to
            // "" in the same way.
            EditText nameField = (EditText) rootView.findViewById(R.id.filter_name);
            EditText addressField = (EditText) rootView.findViewById(R.id.filter_ip_address);
            RadioGroup permitGroup = (RadioGroup) rootView.findViewById(R.id.filter_permit_group);
            RadioGroup connectionGroup = (RadioGroup) rootView.findViewById(R.id.filter_connection_group);
            RadioGroup stateGroup = (RadioGroup) rootView.findViewById(R.id.filter_state_group);

            RadioGroup  ip_direct_filter_check_group = (RadioGroup) rootView.findViewById(R.id.radio_ip_group);
            Spinner     radio_ip_filter_select       = (Spinner)  rootView.findViewById(R.id.radio_ip_filter_select);

            String  name = EditTextUtils.getTrimmedText(nameField);
            String  address = EditTextUtils.getTrimmedText(addressField);
            int     permitId = permitGroup.getCheckedRadioButtonId();
            int     connectionId = connectionGroup.getCheckedRadioButtonId();
            int     stateId = stateGroup.getCheckedRadioButtonId();
            String  selection = (String) radio_ip_filter_select.getSelectedItem();
            if (selection == null) selection = "";
            boolean ipFilterMode = (ip_direct_filter_check_group.getCheckedRadioButtonId() == R.id.radio_ip_filter);

            // Any single difference counts as an unsaved change, including a switch between direct
            // and custom-list mode.
            boolean changed = (!name.equals(originalName))
                              || (!address.equals(originalAddress))
                              || (permitId != originalPermitId)
                              || (connectionId != originalConnectionId)
                              || (stateId != originalStateId)
                              || (!selection.equals(originalSelection))
                              || (originalIpFilterMode != ipFilterMode);
            // Asks before leaving: the positive button keeps editing, the negative one goes to
            // this fragment's DialogClickListener, and the back press is consumed in either case.
            if (changed) {
                AlertDialog.Builder aBuilder = new AlertDialog.Builder(activity);
                aBuilder.setCancelable(true);
                if (editKey == null) {
                    aBuilder.setMessage(R.string.filter_cancel_add);
                    aBuilder.setPositiveButton(R.string.filter_resume_add_text, new NoOpClickListener());
                } else {
                    aBuilder.setMessage(R.string.filter_cancel_edit);
                    aBuilder.setPositiveButton(R.string.filter_resume_edit_text, new NoOpClickListener());
                }
                aBuilder.setNegativeButton(R.string.filter_discard_text, new DialogClickListener(this));
                showDialog(aBuilder).show();
                return(true);
            }
            // With no edits but a stripped address, edit mode triggers the save button's listener
            // and consumes the press. Add mode lets the back press through.
            if (addressNormalized) {
                Button addButton = (Button) rootView.findViewById(R.id.filter_add_button);
                if (editKey == null) {
                    return(false);
                }
                addButton.callOnClick();
                return(true);
            }
        }
        // When the form is hidden or nothing needs handling, the press is left to the caller.
        return(false);
    }
}
