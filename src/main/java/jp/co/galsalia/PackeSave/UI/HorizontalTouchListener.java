/*
 * Forwards each touch on the view to the HorizontalListView's gestureDetector and returns whether
 * the detector consumed the event.
 */
package jp.co.galsalia.PackeSave.UI;

import android.view.MotionEvent;
import android.view.View;

public final class HorizontalTouchListener implements View.OnTouchListener {

    public final HorizontalListView listView;

    public HorizontalTouchListener(HorizontalListView instance) {
        listView = instance;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return listView.gestureDetector.onTouchEvent(event);
    }
}
