/*
 * Holds one wheel entry's display text; name stays null until it is set.
 */
package com.peldelia.emp.client.core.datepicker;

/**
 * One entry of a date wheel: the text it shows.
 */
public class DateItemEntity {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
