/*
 * Supplies the texts that WheelView.setViewAdapter copies once; later changes show only after the
 * adapter is set again.
 */
package com.peldelia.emp.client.core.datepicker;

import android.content.Context;

/**
 * The texts a WheelView shows, one an item.
 */
public abstract class AbstractWheelTextAdapter {

    protected Context context;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    /** The text of item index. */
    public abstract CharSequence getItemText(int index);

    /**
     * Indexes run from 0 to this count minus one.
     */
    public abstract int getItemsCount();
}
