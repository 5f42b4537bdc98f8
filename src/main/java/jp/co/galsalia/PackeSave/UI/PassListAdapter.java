/*
 * Shows the pass list for one filter key and runs the add and delete flows that change it.
 * showAddDialog gathers apps without internet permission from a label-sorted package cache and
 * pairs them with existing pass entries. It offers them in an AddSelectAdapter dialog whose
 * buttons report back through a RegistrationPromptListener. That listener writes accepted entries
 * into both items and appFilter, then saves and notifies. The add and delete flows share the busy
 * flag; each sets it on entry and returns at once while it is already set.
 */
package jp.co.galsalia.PackeSave.UI;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.TreeMap;

import app.billing.DismissListener;
import app.billing.LicenseManager;
import app.daldelin.DebugLog;
import app.daldelin.SortComparator;
import jp.co.galsalia.PackeSave.AppListUtil;
import jp.co.galsalia.PackeSave.PassList;
import jp.co.galsalia.PackeSave.R;
import app.ui.NoOpDialogListener;

public class PassListAdapter extends AppListAdapter
{
    public interface AddDialogListener {}
    public interface ResultCallback {}
    /**
     * As an inner class, each listener is tied to the adapter that created it; the dialog
     * listeners cast the plain ResultCallback to this type before calling it.
     */
    public abstract class RegistrationPromptListener implements ResultCallback {
        public final PassListAdapter adapter = PassListAdapter.this;
        public abstract void onFinish();
        public abstract void onAdded(ArrayList<PassList.PassEntry> results);
    }

    public static final int DEFAULT_MODE;

    /**
     * The key given to new and re-keyed entries; rows carrying any other key are treated as
     * belonging to another filter.
     */
    public final String filterTag;
    public final BaseFragment dialogHost;
    /**
     * Set when an add or delete dialog starts; in the add flow, onFinish and onAdded clear it.
     */
    public boolean busy;
    /**
     * Counts packages left out of the last add dialog because they already carry this filterTag;
     * setDialogContent subtracts it from the free allowance.
     */
    public int skippedCount = 0;

    static {
        DEFAULT_MODE = 0;
    }

    public PassListAdapter(
        PassList filter,
        String filterTag,
        Context context,
        BaseFragment dialogHost
    ) {
        super(filter, filterTag, context);
        this.filterTag = filterTag;
        this.dialogHost = dialogHost;
        this.busy = false;
    }

    public void showAddDialog(final View addButton) {
        if(busy)
        {
            return;
        }
        // The add button is disabled together with busy and is re-enabled by whichever callback
        // ends the prompt.
        busy = true;
        addButton.setEnabled(false);
        final ResultCallback listener = new RegistrationPromptListener() {

            @Override
            public void onFinish() {
                addButton.setEnabled(true);
                busy = false;
            }

            @Override
            public void onAdded(final ArrayList<PassList.PassEntry> results) {
                addButton.setEnabled(true);
                // Accepted entries go to both the visible items and appFilter, and any extra
                // entries returned by addRequiredEntries are shown too, before saving and
                // notifying listeners.
                items.addAll(
                    results
                );
                appFilter.addAll(results);
                items.addAll(appFilter.addRequiredEntries(results));
                notifyDataSetInvalidated();
                notifyDataSetChanged();
                appFilter.savePassList();
                appFilter.notifyListeners();
                busy = false;
            }

        };
        ArrayList<PassList.PassEntry> addPackages = new ArrayList<PassList.PassEntry>();
        int passed_uid;
        // ラベル順のパッケージ一覧は初回だけ作る
        if ( PassList.sortedPackages == null )
        {
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
            PassList.sortedPackages = new TreeMap<>(SortComparator.BY_NAME);
            for ( final Integer key : PassList.packageCache.keySet() )
            {
                final PassList.PackageEntry p = PassList.packageCache.get(key);
                if ( p != null )
                {
                    PassList.sortedPackages.put(p.getLabel(), p);
                }
            }
        }
        final TreeMap<String, PassList.PackageEntry> packages = PassList.sortedPackages;
        skippedCount = 0;
        LOOP: for ( final String name : packages.keySet() )
        {
            final PassList.PackageEntry p = packages.get(name);
            if(p != null) {
                // Only packages whose internetAllowed is false are offered.
                if (!p.internetAllowed) {
                    // uid
                    passed_uid = p.uid;
                    appFilter.setReadLock(true);
                    try
                    {
                        // 通過リスト
                        for ( final PassList.PassEntry passEntry : appFilter )
                        {
                            // uid
                            final int uid = passEntry.uid;
                            if ( passed_uid == uid )
                            {
                                // A package already listed under this filterTag is hidden and
                                // counted in skippedCount; one listed under another key is offered
                                // through its existing entry, so the row can show where it already
                                // is.
                                if ( !passEntry.matchesKey(filterTag) )
                                {
                                    addPackages.add(passEntry);
                                }
                                else
                                {
                                    skippedCount++;
                                }
                                // Moves on to the next package and skips creating a new entry
                                // below.
                                continue LOOP;
                            }
                        }
                    }
                    catch (ConcurrentModificationException ex)
                    {
                        // If the list changes during the scan, the exception is logged, the lock
                        // is released, and the package falls through to get a new entry below.
                        DebugLog.log(false, this, "passList is modifing.");
                    }
                    finally
                    {
                        appFilter.setReadLock(false);
                    }
                    // A package with no pass entry yet gets a new one with port 0 and this
                    // filterTag.
                    final PassList.PassEntry entry = new PassList.PassEntry(0, passed_uid, filterTag);
                    addPackages.add(entry);
                }
            }
        }
        final AddSelectAdapter selectAdapter = new AddSelectAdapter(
            appFilter,
            addPackages,
            context
        );
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog;
        builder.setAdapter(selectAdapter, NoOpDialogListener.registrationDismiss);
        // Both cancel paths report with mode 0, to the same listener the OK button gets.
        builder.setOnCancelListener(new CancelListener(listener, 0));
        builder.setPositiveButton(R.string.ok_button_text, new AddChoiceClickListener(this, selectAdapter, listener));
        builder.setNegativeButton(R.string.cancel_button_text, new CancelClickListener(listener, 0));
        dialog = dialogHost.showDialog(
            builder
        );
        // Rows hold checkboxes, so item focus is turned off; the divider is a 1-pixel,
        // half-transparent black line.
        dialog.getListView().setItemsCanFocus(false);
        dialog.getListView().setDivider(new ColorDrawable(0x80000000));
        dialog.getListView().setDividerHeight(1);
        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The custom title, the initial count and show all happen only when the inflater service
        // is available.
        if ( vi != null )
        {
            View customTitle = vi.inflate(R.layout.alert_dialog_title, null);
            dialog.setCustomTitle(customTitle);
            // Starts the counter at zero ticked rows; AddDialogCallback receives the title view so
            // the count can be redrawn later.
            setDialogContent(customTitle, 0);
            selectAdapter.callback = new AddDialogCallback(this, customTitle, listener, dialog);
            dialog.show();
        }
    }

    /**
     * Writes the dialog heading and returns true when the unlicensed allowance is exceeded.
     * Unlicensed users see a second line with 10 minus ticked rows minus skippedCount, clamped at
     * zero. With 3 ticked and 4 skipped it shows 3; with 8 ticked and 4 skipped it gets -2, shows
     * 0 and returns true. A result of exactly 0 still returns false.
     */
    public final boolean setDialogContent(View titleBar, int currentCount)
    {
        TextView description = (TextView) titleBar.findViewById(R.id.content);
        String heading = context.getString(R.string.application_select_title);
        boolean limitFlag = false;
        if ( !LicenseManager.isLicensed(context) )
        {
            String requestMore = context.getString(R.string.application_pass_remain_count);
            int lastRemaining = 10 - currentCount - skippedCount;
            if(lastRemaining < 0)
            {
                lastRemaining = 0;
                limitFlag = true;
            }
            heading = heading + "<BR>" + requestMore;
            // The joined string is used as a format whose placeholder receives the remaining
            // count.
            heading = String.format(heading, Integer.valueOf(lastRemaining));
        }
        // Unescaping the angle brackets lets fromHtml treat tags written escaped in the resources
        // as markup.
        heading = heading.replaceAll("&lt;", "<");
        heading = heading.replaceAll("&gt;", ">");
        Spanned title = Html.fromHtml(heading);
        description.setText(title);
        return limitFlag;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = super.getView(position, convertView, parent);
        // Delete buttons follow the list's enabled state, so a disabled list still shows them but
        // they do not accept taps.
        boolean activeMode = parent.isEnabled();
        Button deleteButton;
        deleteButton = (Button) itemView.findViewById(R.id.delete_button);
        // The row position is stored on the button so the one shared listener knows which item was
        // tapped.
        deleteButton.setTag(Integer.valueOf(position));
        deleteButton.setOnClickListener(deleteClickListener);
        deleteButton.setVisibility(View.VISIBLE);
        deleteButton.setEnabled(activeMode);
        return itemView;
    }

    public final View.OnClickListener deleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if(busy)
            {
                return;
            }
            // Stays set while the confirmation is open; the dialog's dismiss listener receives
            // this adapter.
            busy = true;
            final int position = ((Integer) v.getTag()).intValue();
            final int uid = items.get(position).uid;
            final AlertDialog.Builder builder = new AlertDialog.Builder(
                context
            );
            // ラベル
            String label = uid != 0 ? AppListUtil.getAppLabel(uid) : "";
            // A uid of 0 is shown with an empty label, and other uids with their app label.
            String message = context.getString(R.string.delete_alert_text, label);
            builder.setMessage(message);
            builder.setCancelable(true);
            // "OK"
            builder.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Finds the first entry with the row's uid while holding the read lock, but
                    // removes it only after the lock is released.
                    appFilter.setReadLock(true);
                    PassList.PassEntry removeEntry = null;
                    try
                    {
                        for ( int size = appFilter.size(), i = 0 ; i < size ; ++ i )
                        {
                            final PassList.PassEntry entry = appFilter.get(i);
                            int entry_uid = entry.uid;
                            if (uid == entry_uid)
                            {
                                removeEntry = entry;
                                break;
                            }
                        }
                    }
                    catch (ConcurrentModificationException ex)
                    {
                        DebugLog.log(false, this, "passList is modifing now.");
                    }
                    finally
                    {
                        appFilter.setReadLock(false);
                    }
                    if ( removeEntry != null ) {
                        appFilter.removeEntry(removeEntry);
                        // Uses the position captured when the button was tapped.
                        items.remove(position);
                        // An empty list is invalidated before the change notice is sent.
                        if(items.size() == 0)
                        {
                            notifyDataSetInvalidated();
                        }
                        notifyDataSetChanged();
                        appFilter.savePassList();
                        appFilter.notifyListeners();
                    }
                }
            });
            // "キャンセル"
            builder.setNegativeButton(R.string.cancel_button_text, NoOpDialogListener.noOpPrompt);
            final Dialog confirmDialog = dialogHost.showDialog(
                builder
            );
            confirmDialog.setOnDismissListener(
                new DismissListener(PassListAdapter.this)
            );
            confirmDialog.show();
        }

    };

    /**
     * Lists the candidate entries in the add dialog with one checkbox each; checked holds the tick
     * state by position, so it always matches the length of the passed list.
     */
    public class AddSelectAdapter extends AppListAdapter {

        public AddSelectAdapter(
            PassList filter,
            ArrayList<PassList.PassEntry> passList,
            Context context
        ) {
            super(filter, passList, context);
            final int count = passList.size();
            // The boxed array is filled with FALSE so that reading an unticked row never unboxes
            // null.
            checked = new Boolean[count];
            for ( int i = 0; i < count; ++ i )
            {
                checked[i] = Boolean.FALSE;
            }
        }

        public final Boolean[] checked;
        public AddDialogListener callback = null;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            final CheckBox select = (CheckBox) view.findViewById(R.id.check_select);
            // Each bind attaches a new CountLimitCheckListener for this position, then sets the
            // box from checked, so a recycled view shows this row's state.
            select.setOnClickListener(new CountLimitCheckListener(AddSelectAdapter.this, position));
            select.setChecked(checked[position].booleanValue());
            TextView appLabel = (TextView) view.findViewById(R.id.application);
            PassList.PassEntry entry = (PassList.PassEntry) this.getItem(position);
            int uid = entry.uid;
            String label = AppListUtil.getAppLabel(uid);
            if(label == null)
            {
                label = "";
            }
            int labelLength = label.length();
            // Entries under another key get a second line naming where they already are: screen
            // off, screen on, Wi-Fi, or the entry's pattern for any other filter.
            if ( !entry.matchesKey(filterTag) )
            {
                label += "\n";
                if ( entry.matchesKey("\t_SCR_ANY_\t") )
                {
                    label += context.getString(R.string.already_application_add_screen_off);
                }
                else if ( entry.matchesKey("\t_SCR_ON_\t") )
                {
                    label += context.getString(R.string.already_application_add_screen_on);
                }
                else if ( entry.matchesKey("\t_WIFI_ANY_\t") )
                {
                    label += context.getString(R.string.already_application_add_wifi);
                }
                else
                {
                    String params = entry.pattern;
                    label += context.getString(R.string.already_application_add_filter, params);
                }
                SpannableString text = new SpannableString(label);
                // The spans start one past the original label to skip the newline; for the label
                // "Mail" (length 4) they cover index 5 to the end.
                text.setSpan(new ForegroundColorSpan(0xF0000080), labelLength + 1, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                text.setSpan(new RelativeSizeSpan(0.75f), labelLength + 1, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                appLabel.setText(text);
            }
            else
            {
                appLabel.setText(label);
            }
            // Taps on the label and the icon both go to a CheckBoxToggleListener for this row's
            // checkbox, with modes 0 and 1.
            appLabel.setOnClickListener(new CheckBoxToggleListener(select, 0));
            ImageView appIcon = (ImageView) view.findViewById(R.id.application_icon);
            appIcon.setOnClickListener(new CheckBoxToggleListener(select, 1));
            return view;
        }

    }

}
