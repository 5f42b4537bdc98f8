/*
 * Lays out every item of a ListAdapter side by side and shifts the row left by scrollOffset. It
 * rebuilds all of the child views on each layout pass. A drag reported to the GestureDetector adds
 * its distance to scrollOffset and asks for layout, where the offset is clamped to the row's
 * width. A single tap calls the stored click listener. Change notices from the adapter post a
 * RefreshRunnable to this view instead of acting at once.
 */
package jp.co.galsalia.PackeSave.UI;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import app.ui.RefreshRunnable;

/**
 * A strip of the adapter's views laid out in a row and scrolled sideways by a drag. A tap on the
 * strip goes to the listener set with setOnClickListener, with the strip as the view.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    public ListAdapter adapter = null;
    public View.OnClickListener clickListener = null;
    /**
     * Pixels the row is shifted left. Between a drag and the next layout pass it can be out of
     * range, because onLayout is where it gets clamped.
     */
    public int scrollOffset = 0;
    public final GestureDetector gestureDetector;

    public final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Posting queues the refresh on the view's thread, so it does not run inside the
            // adapter's notify call.
            post(new RefreshRunnable(HorizontalListView.this));
        }

        @Override
        public void onInvalidated() {
            // An invalidated data set is handled exactly like a changed one.
            onChanged();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (clickListener != null) {
                    clickListener.onClick(HorizontalListView.this);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx is the distance since the previous scroll event and is positive when the
                // finger moves left. Dragging left therefore raises the offset and shows later
                // items. The cast drops the fraction of each step.
                scrollOffset += (int) dx;
                requestLayout();
                return true;
            }
        });
        setOnTouchListener(new HorizontalTouchListener(this));
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) {
            // Detaches the observer so the old adapter's changes no longer reach this view.
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // A new adapter starts at its first item, and its views are built on the next layout.
        scrollOffset = 0;
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Children are discarded and asked for afresh on each pass with no convertView, so every
        // layout calls getView once per item.
        removeAllViewsInLayout();
        if (adapter == null) {
            return;
        }
        int height = bottom - top;
        int width = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View child = adapter.getView(i, null, this);
            // The child keeps the size its own layout gives it (icon_row), within the strip's height.
            LayoutParams params = child.getLayoutParams() != null ? child.getLayoutParams() : generateDefaultLayoutParams();
            addViewInLayout(child, -1, params, true);
            // The same AT_MOST limit is used for width and height. getChildMeasureSpec applies the
            // child's own layout params within it, so neither side can exceed the strip's height.
            int spec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
            child.measure(getChildMeasureSpec(spec, 0, params.width), getChildMeasureSpec(spec, 0, params.height));
            width += child.getMeasuredWidth();
        }
        // The offset stays between the first view at the left edge and the last at the right.
        scrollOffset = Math.max(0, Math.min(scrollOffset, width - (right - left)));
        // For example, items totalling 500 px in a 300 px strip allow offsets from 0 to 200. When
        // the items are narrower than the strip, the upper bound is negative and max() makes the
        // offset 0.
        int x = -scrollOffset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each child is placed at the top with its measured size, and x advances by its width
            // so the items sit edge to edge.
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }
}
