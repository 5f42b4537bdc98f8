/*
 * Supplies list rows for PassList.PassEntry items. The rows come either from the entries a
 * PassList finds for a country code or from a selection list the caller passes in, and each
 * constructor also picks the row layout. getView inflates or reuses a row and fills its label and
 * icon from the entry's uid through AppListUtil, using a placeholder icon when none is found. It
 * then copies the parent list's enabled state onto the whole row through setEnabledRecursive.
 * Subclasses share the public fields, which the constructors set once.
 */
package jp.co.galsalia.PackeSave.UI;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import app.daldelin.TimePickerCompat;
import jp.co.galsalia.PackeSave.AppListUtil;
import jp.co.galsalia.PackeSave.PassList;
import jp.co.galsalia.PackeSave.R;

public abstract class AppListAdapter extends BaseAdapter {
    public final PassList appFilter;
    public final Context context;
    /**
     * Backs getCount, getItem and getView; the editable constructor stores the caller's list
     * reference itself rather than a lookup result.
     */
    public final ArrayList<PassList.PassEntry> items;
    /**
     * Fixed by the constructor used: the read-only row for a country lookup, the edit row for a
     * selection list; getView inflates whichever is set.
     */
    public final int rowLayoutId;

    /**
     * Constructor for the list of the filter's entries
     * @param filter An external application filter.
     * @param countryCode An access-end country (or region) code
     * @param context Application Context
     */
    public AppListAdapter(PassList filter, String countryCode, Context context) {
        super();
        appFilter = filter;
        this.context = context;
        this.items = filter.findEntries(countryCode);
        rowLayoutId = R.layout.row_app_list;
    }

    /**
     * Constructor for editable list
     * @param filter An external application filter.
     * @param selected The list of the apps which are selected.
     * @param context Application Context
     */
    public AppListAdapter(PassList filter, ArrayList<PassList.PassEntry> selected, Context context) {
        super();
        appFilter = filter;
        this.context = context;
        this.items = selected;
        rowLayoutId = R.layout.row_app_edit_list;
    }

    /**
     * Depth-first walk: the root is set first, then each direct child, and every child ViewGroup
     * is recursed into, so a nested group is set once in its parent's loop and again as the root
     * of its own call.
     */
    public final void setEnabledRecursive(boolean enable, ViewGroup root) {
        root.setEnabled(enable);
        final int childCount = root.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            final View child = root.getChildAt(i);
            child.setEnabled(enable);
            if (child instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) child;
                setEnabledRecursive(enable, group);
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        // An index at or past the end yields null instead of an ArrayList exception.
        if (index < items.size()) {
            return items.get(index);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id only matches an entry while the list order
        // stays the same.
        return position;
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        boolean enabled = parent.isEnabled();
        if (index < items.size()) {
            // A recycled view with no tag is not reused and is replaced by a fresh inflation; a
            // tagged recycled view is kept.
            if (view == null) {
                if (inflater != null) {
                    view = inflater.inflate(rowLayoutId, parent, false);
                    view.setTag(index);
                }
            } else if (view.getTag() == null) {
                if (inflater != null) {
                    view = inflater.inflate(rowLayoutId, parent, false);
                    view.setTag(index);
                }
            }

            if (view != null) {
                // The tag is rewritten on every bind so a reused row records its current position.
                view.setTag(index);
                TextView appName = view.findViewById(R.id.application);
                ImageView appIcon = view.findViewById(R.id.application_icon);
                int uid = items.get(index).uid;
                // A uid of 0 skips the AppListUtil lookups and gets an empty label and the
                // placeholder icon.
                if (uid != 0) {
                    appName.setText(AppListUtil.getAppLabel(uid));
                    Drawable icon = AppListUtil.getIcon(uid);
                    if (icon == null) {
                        icon = TimePickerCompat.loadDrawable(context, R.drawable.ic_launcher_none);
                    }
                    // mutate() gives this drawable its own state so the alpha change does not
                    // reach other users of the same resource; 128 of 255 is about half opacity for
                    // a disabled list.
                    if (enabled) {
                        icon.mutate().setAlpha(255);
                    } else {
                        icon.mutate().setAlpha(128);
                    }

                    // The old image is cleared first, and below API P the drawing cache is also
                    // dropped, so nothing from the previous bind stays on a reused row.
                    appIcon.setImageDrawable(null);
                    appIcon.setImageBitmap(null);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        appIcon.setDrawingCacheEnabled(false);
                        appIcon.destroyDrawingCache();
                    }
                    appIcon.setImageDrawable(icon);
                } else {
                    appName.setText("");

                    Drawable icon = TimePickerCompat.loadDrawable(context, R.drawable.ic_launcher_none);
                    if (enabled) {
                        icon.mutate().setAlpha(255);
                    } else {
                        icon.mutate().setAlpha(128);
                    }
                    appIcon.setImageDrawable(null);
                    appIcon.setImageBitmap(null);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        appIcon.setDrawingCacheEnabled(false);
                        appIcon.destroyDrawingCache();
                    }
                    appIcon.setImageDrawable(icon);
                }
            } else {
                return null;
            }
        }
        // The list's enabled state is pushed onto the row and all of its descendants after
        // binding.
        setEnabledRecursive(enabled, (ViewGroup) view);
        return view;
    }
}
