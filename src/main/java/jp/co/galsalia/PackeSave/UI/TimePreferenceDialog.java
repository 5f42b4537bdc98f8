/*
 * Preference dialog that edits a TimePreference with a 24-hour TimePickerCompat picker. It creates
 * the picker as the dialog view and loads the preference's hour and minute into it when bound. On
 * a positive close it writes the picked time back to the preference and persists it as one int.
 */
package jp.co.galsalia.PackeSave.UI;

import android.content.Context;
import android.view.View;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;

import app.daldelin.TimePickerCompat;

public class TimePreferenceDialog extends PreferenceDialogFragmentCompat implements DialogPreference.TargetFragment {

    /**
     * Null until onCreateDialogView runs; onBindDialogView and onDialogClosed both dereference it.
     */
    public TimePickerCompat.CompatTimePicker timePicker = null;

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // The preference must be a TimePreference, or the cast throws.
        TimePreference pref = (TimePreference) getPreference();
        timePicker.setCurrentHour(pref.hour);
        timePicker.setCurrentMinute(pref.minute);
    }

    @Override
    public View onCreateDialogView(Context context) {
        timePicker = new TimePickerCompat.CompatTimePicker(getContext());
        timePicker.setIs24HourView(Boolean.TRUE);

        return timePicker;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Focus is cleared before reading the picker.
            timePicker.clearFocus();
            int hour = timePicker.getCurrentHour();
            int minute = timePicker.getCurrentMinute();
            TimePreference pref = (TimePreference) getPreference();
            pref.hour = hour;
            pref.minute = minute;
            // Hour and minute are packed as hour * 100 + minute, so 7:05 is stored as 705 and
            // 23:59 as 2359.
            pref.persistInt(pref.hour * 100 + pref.minute);
            pref.notifyChanged();
            // The summary is set again with its own current value.
            CharSequence summary = pref.getSummary();
            pref.setSummary(summary);
        }
    }

    @Override
    public <T extends Preference> T findPreference(CharSequence key) {
        // Returns this dialog's own preference for any key.
        return (T) getPreference();
    }
}
