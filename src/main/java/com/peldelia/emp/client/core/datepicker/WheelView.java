/*
 * Gives NumberPicker wheel-style names: setCurrentItem and getCurrentItem map to setValue and
 * getValue, and the three NumberPicker scroll states are reduced to start and finish events for
 * listeners. The view registers itself as its own scroll listener in the constructor, so calling
 * setOnScrollListener from outside would stop those events.
 */
package com.peldelia.emp.client.core.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of texts from its adapter; the item scrolled into the middle is the current one.
 * Built on the platform's NumberPicker: item indexes are its values.
 */
public class WheelView extends NumberPicker implements NumberPicker.OnScrollListener {

    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
    /**
     * The last state seen, so that a touch scroll turning into a fling, moving to moving, reports
     * no second start.
     */
    private int scrollState = SCROLL_STATE_IDLE;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        // An adapter with no items leads to setMaxValue(-1), which NumberPicker rejects with
        // IllegalArgumentException.
        String[] values = new String[adapter.getItemsCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = String.valueOf(adapter.getItemText(i));
        }
        // The old texts must go before the range changes, and the new ones come after it.
        setDisplayedValues(null);
        setMinValue(0);
        // Three items give the range 0..2, with values[i] shown for value i.
        setMaxValue(values.length - 1);
        setDisplayedValues(values);
    }

    /** Whether scrolling past the last item comes back to the first. */
    public void setCyclic(boolean cyclic) {
        setWrapSelectorWheel(cyclic);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void setCurrentItem(int index) {
        // NumberPicker clamps an out-of-range index to the ends, or wraps it when the wheel is
        // cyclic.
        setValue(index);
    }

    public int getCurrentItem() {
        return getValue();
    }

    @Override
    public void onScrollStateChange(NumberPicker view, int state) {
        int old = scrollState;
        scrollState = state;
        // Iterates over a copy, so a listener may add listeners while being called.
        for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
            // Only crossings into or out of idle fire, so each start is paired with one finish.
            if (old == SCROLL_STATE_IDLE && state != SCROLL_STATE_IDLE) {
                listener.onScrollingStarted(this);
            } else if (old != SCROLL_STATE_IDLE && state == SCROLL_STATE_IDLE) {
                listener.onScrollingFinished(this);
            }
        }
    }
}
