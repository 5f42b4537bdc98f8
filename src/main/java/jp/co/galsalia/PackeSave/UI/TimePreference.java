/*
 * Dialog preference that holds a time of day as one int in HHMM form, split into hour and minute
 * fields that feed the summary. The initial value is the persisted int, falling back to the XML
 * default given as a string or an Integer.
 */
package jp.co.galsalia.PackeSave.UI;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

class TimePreference extends DialogPreference {
    public int hour = 0;
    public int minute = 0;

    public TimePreference(Context context) {
        this(context, null);
    }

    public TimePreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setPositiveButtonText(getContext().getString(android.R.string.ok));
        setNegativeButtonText(getContext().getString(android.R.string.cancel));
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        // The raw attribute string is returned, so onSetInitialValue receives a String default.
        return a.getString(index);
    }

    @Override
    public void onSetInitialValue(Object defaultValue) {
        int time = 0;
        if (defaultValue == null) {
            time = getPersistedInt(0);
        } else if (defaultValue instanceof String) {
            // Integer.parseInt throws NumberFormatException on anything but a plain integer, so
            // the XML default must be written like 730, not 7:30.
            time = getPersistedInt(Integer.parseInt((String) defaultValue));
        } else if (defaultValue instanceof Integer) {
            time = getPersistedInt((Integer) defaultValue);
        }
        // The time is stored as HHMM
        this.hour = time / 100;
        // For example, 2345 gives hour 23 and minute 45, and 730 gives hour 7 and minute 30.
        this.minute = time % 100;
        // Refreshes the displayed summary from the fields just set.
        setSummary(getSummary());
    }

    @Override
    public CharSequence getSummary() {
        String summary = getContext().getString(jp.co.galsalia.PackeSave.R.string.current_time_format_text);
        // The format string receives hour and then minute as two int arguments.
        return String.format(summary, hour, minute);
    }

    @Override
    public boolean persistInt(int value) {
        return super.persistInt(value);
    }

    @Override
    public void notifyChanged() {
        super.notifyChanged();
    }
}
