/*
 * Feeds a wheel with the names of a list of DateItemEntity. The list is held by reference, so
 * later changes to it show in the wheel.
 */
package com.peldelia.emp.client.core.datepicker;

import android.content.Context;

import java.util.List;

/**
 * List wheel adapter.
 */
public class ListWheelAdapter extends AbstractWheelTextAdapter{

    // Values
    private List<DateItemEntity> items;

    /**
     * Constructor
     * @param context the current context
     */
    public ListWheelAdapter(Context context, List<DateItemEntity> items) {
        super(context);
        this.items = items;
    }
    @Override
    public CharSequence getItemText(int index) {
        // Indexes outside the list give null text instead of throwing.
        if (index >= 0 && index < items.size()) {
            return items.get(index).getName();
        }
        return null;
    }
 
    @Override
    public int getItemsCount() {
        // A null list counts as empty.
        return items!=null ? items.size() : 0;
    }
}
