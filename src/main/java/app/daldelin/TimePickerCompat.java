/*
 * Bridges Android API differences. loadDrawable calls Context.getDrawable, which exists from API
 * 21. CompatTimePicker sends its hour and minute accessors to getHour, setHour, getMinute and
 * setMinute above LOLLIPOP_MR1, and to the deprecated methods on older levels.
 */
package app.daldelin;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.TimePicker;

public class TimePickerCompat {
    public static Drawable loadDrawable(Context context, int resId) {
        return context.getDrawable(resId);
    }

    public static class CompatTimePicker extends TimePicker {
        public CompatTimePicker(Context context) {
            super(context);
        }

        @Override
        public Integer getCurrentHour() {
            // getHour and the other new accessors appeared in API 23, the first level above
            // LOLLIPOP_MR1.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                return getHour();
            }
            //noinspection deprecation
            return super.getCurrentHour();
        }

        @Override
        public Integer getCurrentMinute() {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                return getMinute();
            }
            //noinspection deprecation
            return super.getCurrentMinute();
        }

        @Override
        public void setCurrentHour(Integer currentHour) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                // setHour takes an int, so a null currentHour throws on unboxing on this path.
                setHour(currentHour);
            } else {
                //noinspection deprecation
                super.setCurrentHour(currentHour);
            }
        }

        @Override
        public void setCurrentMinute(Integer currentMinute) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                setMinute(currentMinute);
            } else {
                //noinspection deprecation
                super.setCurrentMinute(currentMinute);
            }
        }
    }
}
