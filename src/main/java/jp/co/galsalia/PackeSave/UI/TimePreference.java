package jp.co.galsalia.PackeSave.UI;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * Time value kept as hour and minute and shown in the summary.
 */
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
        Q = b.getString(android.R.string.ok);
        R = b.getString(android.R.string.cancel);
    }

    @Override
    public Object y(TypedArray a, int index) {
        // The raw attribute string is returned, so C receives a String default.
        return a.getString(index);
    }

    @Override
    public void C(Object defaultValue) {
        int time = 0;
        if (defaultValue == null) {
            time = k(0);
        } else if (defaultValue instanceof String) {
            // A non-numeric string throws NumberFormatException. Types other than null, String or
            // Integer leave time at 0, shown as 00:00.
            time = k(Integer.parseInt((String) defaultValue));
        } else if (defaultValue instanceof Integer) {
            time = k((Integer) defaultValue);
        }
        // The time is stored as HHMM
        this.hour = time / 100;
        // Example: 730 gives hour 7 and minute 30; 1345 gives 13 and 45.
        this.minute = time % 100;
        I(o());
    }

    @Override
    public CharSequence o() {
        String summary = b.getString(jp.co.galsalia.PackeSave.R.string.current_time_format_text);
        return String.format(summary, hour, minute);
    }
}
