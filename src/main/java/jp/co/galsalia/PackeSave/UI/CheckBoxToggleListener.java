package jp.co.galsalia.PackeSave.UI;

import android.view.View;
import android.widget.CheckBox;

/**
 * Relays a click on a label to its checkbox.
 */
public final class CheckBoxToggleListener implements View.OnClickListener{

	public final CheckBox checkBox;
	public final int kind;

	public CheckBoxToggleListener(CheckBox cb, int kind){
		this.kind = kind;
		this.checkBox = cb;
	}

    @Override
    public void onClick(View v) {
        switch(kind){
        case 0: {
            // label is clicked: relay to checkbox.
            CheckBox cb = checkBox;
            // toggle() runs first, so the listeners that callOnClick() fires see the new state, as
            // they would after a direct tap.
            cb.toggle();
            cb.callOnClick();
            return;
        }
        default: {
            // title label is clicked: relay to checkbox.
            CheckBox cb = checkBox;
            cb.toggle();
            cb.callOnClick();
            return;
        }
        }
    }

}
