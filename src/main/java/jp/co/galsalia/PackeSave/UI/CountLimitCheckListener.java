/*
 * Records a row checkbox's new state in the adapter's shared checked array, then counts every
 * checked row and asks the owner whether that count calls for the limit prompt. When
 * setDialogContent returns true, an alert offers registration and a check made by this click is
 * undone in both the view and the array. With no callback set, only the state is stored.
 */
package jp.co.galsalia.PackeSave.UI;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import app.ui.DialogClickListener;
import app.ui.NoOpDialogListener;
import jp.co.galsalia.PackeSave.R;

/**
 * Stores the checked state of a list row and enforces the add count limit.
 */
public final class CountLimitCheckListener implements View.OnClickListener{

	public final PassListAdapter.AddSelectAdapter state;
	public final int position;

	public CountLimitCheckListener(PassListAdapter.AddSelectAdapter state, int pos){
		this.state = state;
		position = pos;
	}

	@Override
	public void onClick(View v) {
		PassListAdapter.AddSelectAdapter adapter = state;
		int position = this.position;
		boolean withinLimit = true;
		CheckBox cb = (CheckBox)v;
		// Written before counting, so the count below includes this click.
		adapter.checked[position] = cb.isChecked();

		//limit check
		PassListAdapter.AddDialogListener listener = adapter.callback;
		if(listener != null){
			int cnt = 0;
			Boolean[] checked = adapter.checked;
			// Counts checked rows; for example, a checked array of true, false, true gives a count
			// of 2.
			for(boolean chk: checked){
				if(chk){
					cnt += 1;
				}
			}
			// The casts assume the callback is an AddDialogCallback whose listener is a
			// RegistrationPromptListener; any other type throws ClassCastException.
			AddDialogCallback listener1 = (AddDialogCallback)listener;
			if(listener1.owner.setDialogContent(listener1.view, cnt)){
                PassListAdapter.RegistrationPromptListener listener2
                        = (PassListAdapter.RegistrationPromptListener)listener1.listener;
                AlertDialog.Builder builder = new AlertDialog.Builder(listener2.adapter.context);
                builder.setMessage(R.string.add_count_limit_text);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.register_button_title, new DialogClickListener(listener2));
                builder.setNegativeButton(R.string.noregister_button_title,
                        NoOpDialogListener.noOpPromptAlt);
                Dialog alert = builder.create();
                // NONE_DISMISS is attached as the dismiss listener, so it runs however the alert
                // is closed.
                alert.setOnDismissListener(DialogDismissListener.NONE_DISMISS);
                alert.show();
                withinLimit = false;
			}
		}
		// Reverts only when the box is now checked; if this click unchecked it, the alert still
		// shows but the box stays unchecked.
		if(!withinLimit && cb.isChecked()){
			cb.setChecked(false);
			adapter.checked[position] = false;
		}
	}

}
