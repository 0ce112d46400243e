/*
 * WheelView calls these when its NumberPicker's scroll state leaves idle and when it returns to
 * idle.
 */
package com.peldelia.emp.client.core.datepicker;

/**
 * Told when the user starts and stops scrolling a WheelView.
 */
public interface OnWheelScrollListener {

    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
