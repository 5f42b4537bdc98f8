/*
 * Handles the edit and delete buttons of a country filter row: kind 0 opens the editor for the
 * row's filter, and any other kind deletes it after a check. The row's filter is read from the
 * adapter at the position stored as the clicked view's Integer tag. Before deleting, every user
 * rule in PassList.patternRegistry that selects a country is compared with the filter; if one uses
 * it, a notice names that rule and the delete stops. Otherwise a confirmation dialog hands the
 * filter to ImportExportDialogListener on OK.
 */
package jp.co.galsalia.PackeSave.UI;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.Iterator;

import app.ui.ImportExportDialogListener;
import app.ui.NoOpDialogListener;
import jp.co.galsalia.PackeSave.PassList;
import jp.co.galsalia.PackeSave.PassRuleMap.PassRule;
import jp.co.galsalia.PackeSave.R;

/**
 * Click listener of the buttons in a country filter row.
 * <br>kind 0: edit the country filter, otherwise: delete the country filter.
 */
public final class CountryFilterClickListener implements View.OnClickListener{

	/**
	 * Gives access to the filter items and to the owning fragment, its host and its activity.
	 */
	public final CountryFilterSettingsFragment.CountryListAdapter adapter;
	public final int kind;

	public CountryFilterClickListener(CountryFilterSettingsFragment.CountryListAdapter adapter, int kind){
		this.kind = kind;
		this.adapter = adapter;
	}

    @Override
    public void onClick(View v) {
        switch(kind){
        case 0: {
            // move to country filter edit view.
            adapter.fragment.host.setBackStackEnabled(false);
            Bundle args = new Bundle();
            // The view tag must be an Integer position; the filter at that position travels to the
            // edit screen under the argument key "key".
            args.putString("key", adapter.getItem((Integer)v.getTag()));
            adapter.fragment.host.navigateWithArgs(CountryFilterEditFragment.class, 0, args);
            adapter.fragment.pendingScrollToBottom = true;
            return;
        }
        default: {
            // delete country filter
            String curFilter = adapter.getItem((Integer)v.getTag());
            // A null filter ends the click without any dialog.
            if(curFilter == null){
                return;
            }

            // Called for its effect only; the returned list is not used.
            adapter.fragment.getPassList();

            // filter is used?
            Iterator<String> it = PassList.patternRegistry.keySet().iterator();
            while(it.hasNext()){
                String name = it.next();
                PassRule value = PassList.patternRegistry.get(name);
                // A rule blocks the delete only when it exists, is not a preset, selects a country
                // and names this filter; for example a user rule "Home" selecting "JP" blocks
                // deleting filter "JP".
                if(value != null && !value.isPreset() && value.selectCountry && curFilter.equals(value.country)){
                    DialogInterface.OnClickListener dismissListener =
                            NoOpDialogListener.countryFilterDismiss;
                    AlertDialog.Builder builder = new AlertDialog.Builder(adapter.fragment.activity);
                    // The message names the filter and the first blocking rule found; the return
                    // below stops the loop, so later users are not listed.
                    builder.setMessage(adapter.fragment.activity.getString(
                            R.string.country_filter_alert_no_delete, curFilter, name));
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.ok_button_text, dismissListener);
                    Dialog dialog = adapter.fragment.showDialog(builder);
                    // This notice and the confirmation below get different dismiss listeners.
                    dialog.setOnDismissListener(DialogDismissListener.COUNTRY_DISMISS);
                    dialog.show();
                    return;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(adapter.fragment.activity);
            builder.setMessage(adapter.fragment.activity.getString(
                    R.string.country_filter_alert_delete, curFilter));
            builder.setCancelable(true);
            // The delete itself runs in ImportExportDialogListener, which receives the adapter and
            // the filter name.
            builder.setPositiveButton(R.string.ok_button_text,
                    new ImportExportDialogListener(adapter, curFilter));
            builder.setNegativeButton(R.string.cancel_button_text, NoOpDialogListener.countryFilterAck);
            Dialog dialog = adapter.fragment.showDialog(builder);
            dialog.setOnDismissListener(DialogDismissListener.COUNTRY_DISMISS_ALT);
            dialog.show();
            return;
        }
        }
    }

}
