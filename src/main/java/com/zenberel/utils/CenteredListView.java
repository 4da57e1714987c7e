/*
 * Shows adapter cells in a ScrollView whose child is a 100000-pixel-tall RelativeLayout. Cell i is
 * placed by top margin at CONTAINER_MIDDLE + i * cellHeight, so index 0 sits mid-container with
 * room to scroll both ways. In infinite mode, negative indices and indices past the count are
 * wrapped into the adapter by indexInAdapter. Each scroll change recomputes the cell indices under
 * the viewport, moves off-screen views to a reuse pool and asks the adapter for missing ones.
 * Flings run on a private Scroller stepped through the main-thread Handler, and when a fling or a
 * touch ends the view snaps to the cell nearest its middle and reports that adapter position to
 * the listener.
 */
package com.zenberel.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeSet;

/**
 * Cells are laid out around the middle of a very tall container so the list can scroll in both directions.
 */
public class CenteredListView extends ScrollView {

    private static final int CONTAINER_SIZE = 100000;
    private static final int CONTAINER_MIDDLE = 50000;

    private RelativeLayout container;
    /**
     * Views taken off screen, handed back to the adapter as the convertView argument of getView.
     */
    private LinkedList<View> viewsToReuse = new LinkedList<View>();
    /**
     * Keyed by cell index, which can be negative or past the adapter count in infinite mode.
     */
    private Map<Integer, View> visibleViews = new HashMap<Integer, View>();

    /**
     * Zero until setCellHeight is called or the first layout fills it in with the view's own
     * height.
     */
    private int cellHeight;
    private Adapter adapter;
    private boolean infinite;
    private int selectedIndex;
    private OnItemSelectedListener listener;

    private Scroller scroller;
    private Runnable scrollerTask;
    /**
     * Until the first layout pass has run, cellHeight may still be 0, so onScrollChanged must not
     * divide by it.
     */
    private boolean layoutFinished = false;
    private Handler mainLoopHandler;

    public CenteredListView(Context context) {
        this(context, null);
    }

    public CenteredListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In layout-editor preview no Handler is created, so fling and touch handling depend on a
        // running app.
        if (!isInEditMode()) {
            mainLoopHandler = new Handler(Looper.getMainLooper());
        }
        setVerticalFadingEdgeEnabled(false);
        setVerticalScrollBarEnabled(false);
        setClickable(false);
        setFocusable(false);
        container = new RelativeLayout(context);
        container.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CONTAINER_SIZE));

        addView(container);
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (cellHeight == 0) {
                    cellHeight = getHeight();
                }
                layoutFinished = true;
                // Centers the selected cell. With height 300, cellHeight 100 and index 2, this
                // gives 200 + 50000 - 100 = 50100, so the viewport spans 50100..50400 and cell 2
                // at 50200..50300 sits in its middle.
                scrollTo(0, selectedIndex * cellHeight + CONTAINER_MIDDLE - (getHeight() - cellHeight) / 2);
                // Removing the listener makes this initial positioning run once.
                container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        scroller = new Scroller(getContext());
        scrollerTask = new Runnable() {
            @Override
            public void run() {
                scroller.computeScrollOffset();
                scrollTo(0, scroller.getCurrY());
                if (!infinite) {
                    int middleY = getScrollY();
                    int middleIndex;
                    // Java division truncates toward zero, so below the middle 1 is subtracted.
                    // With cellHeight 100, a middle at 49950 gives -50 / 100 = 0, which becomes
                    // -1, the cell just above index 0.
                    if (middleY + getHeight() / 2 >= CONTAINER_MIDDLE) {
                        middleIndex = (middleY + getHeight() / 2 - CONTAINER_MIDDLE) / cellHeight;
                    } else {
                        middleIndex = (middleY + getHeight() / 2 - CONTAINER_MIDDLE) / cellHeight - 1;
                    }
                    // In finite mode the fling stops as soon as the middle leaves the list at
                    // either end, or at once when there is no adapter.
                    if (middleIndex < 0) {
                        scroller.forceFinished(true);
                    }
                    if (adapter == null || middleIndex >= adapter.getCount()) {
                        scroller.forceFinished(true);
                    }
                }
                // The task reposts itself each frame until the scroller is finished, then snaps to
                // the nearest cell.
                if (!scroller.isFinished()) {
                    mainLoopHandler.post(this);
                } else {
                    scrollToCenterIndex();
                }
            }
        };
    }

    private void scrollToCenterIndex() {
        if (adapter == null || adapter.getCount() == 0) return;
        int currentMiddleIndex = currentMiddleIndex();
        // The cell index is unbounded in infinite mode, so the listener gets it wrapped into
        // adapter range.
        smoothScrollTo(0, currentMiddleIndex * cellHeight + CONTAINER_MIDDLE - (getHeight() - cellHeight) / 2);
        if(listener != null) {
            listener.onItemSelected(this, indexInAdapter(currentMiddleIndex));
        }
    }

    private int currentMiddleIndex() {
        int middleY = getScrollY();
        int middleIndex;
        if (middleY + getHeight() / 2 >= CONTAINER_MIDDLE) {
            middleIndex = (middleY + getHeight() / 2 - CONTAINER_MIDDLE) / cellHeight;
        } else {
            middleIndex = (middleY + getHeight() / 2 - CONTAINER_MIDDLE) / cellHeight - 1;
        }
        // Only finite mode clamps to 0..count-1, and this branch reads the adapter, so callers
        // must have checked that it is non-null.
        if(!infinite) {
            if(middleIndex < 0) {
                middleIndex = 0;
            }
            if(middleIndex >= adapter.getCount()) {
                middleIndex = adapter.getCount() - 1;
            }
        }
        return middleIndex;
    }

    /**
     * Wraps any cell index into 0..count-1 cyclically and needs a non-empty adapter. With count 5:
     * 7 gives 2, -7 gives remainder 2 and so 3, and -5 gives remainder 0 and so 0.
     */
    private int indexInAdapter(int index) {
        int result;
        if (index >= 0) {
            result = index % adapter.getCount();
        } else {
            int remainder = -index % adapter.getCount();
            result = remainder == 0 ? 0 : adapter.getCount() - remainder;
        }
        return result;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(!layoutFinished) {
            return;
        }
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        int firstIndex;
        // The first and last cells touched by the viewport top t and bottom t + height, using the
        // same below-middle adjustment as currentMiddleIndex.
        if (t >= CONTAINER_MIDDLE) {
            firstIndex = (t - CONTAINER_MIDDLE) / cellHeight;
        } else {
            firstIndex = (t - CONTAINER_MIDDLE) / cellHeight - 1;
        }
        int lastIndex;
        if (t + getHeight() >= CONTAINER_MIDDLE) {
            lastIndex = (t + getHeight() - CONTAINER_MIDDLE) / cellHeight;
        } else {
            lastIndex = (t + getHeight() - CONTAINER_MIDDLE) / cellHeight - 1;
        }
        // Iterating over a copy of the keys lets entries be removed from visibleViews inside the
        // loop.
        for (Integer index : new TreeSet<Integer>(visibleViews.keySet())) {
            if (index < firstIndex || index > lastIndex) {
                View v = visibleViews.get(index);
                container.removeView(v);
                visibleViews.remove(index);
                viewsToReuse.add(v);
            }
        }
        for (int i = firstIndex; i <= lastIndex; i++) {
            // In finite mode, positions outside 0..count-1 are left empty.
            if (visibleViews.get(i) == null && ((infinite || (i >= 0 && i < adapter.getCount())))) {
                int index = indexInAdapter(i);
                // poll() returns null when the pool is empty, which lets the adapter create a new
                // view.
                View view = adapter.getView(index, viewsToReuse.poll(), container);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, cellHeight);
                // For example, i = -1 with cellHeight 100 is placed at 49900, directly above cell
                // 0.
                params.topMargin = cellHeight * i + CONTAINER_MIDDLE;
                view.setLayoutParams(params);
                container.addView(view);
                visibleViews.put(i, view);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = super.onTouchEvent(ev);
        if(result) {
            // A release with no fling running snaps immediately. If a fling is running,
            // scrollerTask snaps when it ends. A press cancels any fling so the finger takes over.
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                if (scroller.isFinished()) {
                    scrollToCenterIndex();
                }
            } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                mainLoopHandler.removeCallbacks(scrollerTask);
                scroller.forceFinished(true);
            }
        }
        return result;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        // All current cells return to the pool so that the next scroll pass asks the new adapter
        // for views.
        for (Integer index : new TreeSet<Integer>(visibleViews.keySet())) {
            View v = visibleViews.get(index);
            container.removeView(v);
            visibleViews.remove(index);
            viewsToReuse.add(v);
        }
        selectedIndex = 0;
        int selectedPosY = selectedIndex * cellHeight + CONTAINER_MIDDLE - (getHeight() - cellHeight) / 2;
        // scrollTo triggers no onScrollChanged when the offset is unchanged, so the callback is
        // invoked directly to fill the cells.
        if(selectedPosY == getScrollY()) {
            onScrollChanged(0, selectedPosY, 0, 0);
        } else {
            scrollTo(0, selectedPosY);
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void fling(int velocityY) {
        // Replaces ScrollView's own fling with the private scroller, bounded to the container
        // height, whose positions scrollerTask applies frame by frame.
        scroller.fling(getScrollX(), getScrollY(), 0, velocityY, 0, 0, 0, container.getHeight());
        mainLoopHandler.post(scrollerTask);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public OnItemSelectedListener getOnItemSelectedListener() {
        return listener;
    }

    /**
     * Cells already placed keep the top margins computed with the previous height.
     */
    public void setCellHeight(int cellHeight) {
        this.cellHeight = cellHeight;
    }

    public int getCellHeight() {
        return cellHeight;
    }

    public void setInfinite(boolean infinite) {
        this.infinite = infinite;
    }

    public boolean isInfinite() {
        return infinite;
    }

    /**
     * Ignored until an adapter with items is set, and the index is not checked against the adapter
     * count here.
     */
    public void setSelectedIndex(int selectedIndex) {
        if(adapter == null || adapter.getCount() == 0) {
            return;
        }
        this.selectedIndex = selectedIndex;
        int selectedPosY = this.selectedIndex * cellHeight + CONTAINER_MIDDLE - (getHeight() - cellHeight) / 2;
        if(selectedPosY == getScrollY()) {
            onScrollChanged(0, selectedPosY, 0, 0);
        } else {
            scrollTo(0, selectedPosY);
        }
    }

    /**
     * Reflects only the last call to setAdapter or setSelectedIndex, not later scrolling or
     * snapping.
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    public interface OnItemSelectedListener {
        void onItemSelected(CenteredListView parent, int position);
    }

}
