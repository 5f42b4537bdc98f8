/*
 * Turns a click in a statistics item's context popup into a delete confirmation: it shows an
 * OK/Cancel dialog naming the entry, then closes the popup. Two constructors record which
 * long-click listener built it, and kind selects which fragment supplies the message string, the
 * activity and the dialog host. Nothing is deleted here: the OK button hands the same owner, pass
 * list and uid to PassDeleteListener, which removes the entry only once the user confirms.
 */
package jp.co.galsalia.PackeSave.UI;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ListPopupWindow;

import app.ui.NoOpDialogListener;
import jp.co.galsalia.PackeSave.PassList;
import jp.co.galsalia.PackeSave.R;

/**
 * Asks for confirmation before deleting the entry selected in the context menu.
 */
public final class ContextMenuItemClickListener implements AdapterView.OnItemClickListener{

	/**
	 * Holds a StatisticsItemLongClickListener when kind is 0 and a StatisticsLongClickListener
	 * otherwise; onItemClick casts it back by kind, so the two fields must stay paired as the
	 * constructors set them.
	 */
	public final Object owner;
	public final int kind;
	public final String name;
	public final PassList passList;
	/**
	 * Uid of the entry to delete, passed through unchanged to PassDeleteListener.
	 */
	public final int passId;
	public final ListPopupWindow popupMenu;

    // statisticsIO
    public ContextMenuItemClickListener(StatisticsItemLongClickListener itemListener,
            String name, PassList passList, int passId, ListPopupWindow popupMenu){
        // Kind 0 sends onItemClick to the branch that casts owner to
        // StatisticsItemLongClickListener and uses its StatisticsIOFragment.
        kind = 0;
        owner = itemListener;
        this.name = name;
        this.passList = passList;
        this.passId = passId;
        this.popupMenu = popupMenu;
    }

    // statisticsAllIO
    public ContextMenuItemClickListener(StatisticsLongClickListener statisticsListener,
            String name, PassList passList, int passId, ListPopupWindow popupMenu){
        // Any kind other than 0 takes the default branch, which uses the StatisticsTotalIOFragment
        // of this owner.
        kind = 1;
        owner = statisticsListener;
        this.name = name;
        this.passList = passList;
        this.passId = passId;
        this.popupMenu = popupMenu;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
            int position, long id) {
        AlertDialog.Builder builder;
        Dialog alert;
        StatisticsIOFragment fragment;
        StatisticsTotalIOFragment totalFragment;
        PassList passList;
        int uid;
        ListPopupWindow popupMenu;

        // The tapped position and id are not read, so every row of the popup leads to the same
        // confirmation for the entry fixed at construction.
        switch(kind){
        case 0:
            StatisticsItemLongClickListener itemListener = (StatisticsItemLongClickListener)owner;

            fragment = itemListener.fragment;
            String name = this.name;
            passList = this.passList;
            uid = passId;
            popupMenu = this.popupMenu;

            // The entry's name fills the format argument, so the app label shown as the popup
            // title appears in the question.
            String msg = fragment.getString(R.string.delete_alert_text_in_context_menu, name);
            builder = new AlertDialog.Builder(fragment.activity);
            builder.setMessage(msg);
            builder.setCancelable(true);
            // OK builds the delete action from this listener's owner, list and uid; Cancel leaves
            // the pass list untouched.
            builder.setPositiveButton(R.string.ok_button_text, new PassDeleteListener(itemListener, passList, uid));
            builder.setNegativeButton(R.string.cancel_button_text, NoOpDialogListener.statisticsTotalDismiss);
            // showDialog takes the builder and returns the Dialog, and show() is called on that
            // returned dialog.
            alert = fragment.showDialog(builder);
            alert.show();

            // The popup is closed after the dialog is shown, so only the confirmation remains on
            // screen.
            popupMenu.dismiss();
            break;

        default:
            StatisticsLongClickListener statisticsListener = (StatisticsLongClickListener)owner;

            totalFragment = statisticsListener.statisticsFragment;
            name = this.name;
            passList = this.passList;
            uid = passId;
            popupMenu = this.popupMenu;

            msg = totalFragment.getString(R.string.delete_alert_text_in_context_menu, name);
            builder = new AlertDialog.Builder(totalFragment.activity);
            builder.setMessage(msg);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.ok_button_text, new PassDeleteListener(statisticsListener, passList, uid));
            builder.setNegativeButton(R.string.cancel_button_text, NoOpDialogListener.statusDismiss);
            alert = totalFragment.showDialog(builder);
            alert.show();

            popupMenu.dismiss();
            break;
        }
    }

}
