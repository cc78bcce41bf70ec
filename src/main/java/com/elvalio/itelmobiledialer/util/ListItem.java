package com.elvalio.itelmobiledialer.util;

/**
 * A list row of two texts and two values.
 */
public class ListItem {
    /**
     * All four fields are final and are set only by the constructor.
     */
    public final String first;
    public final String second;
    public final int firstValue;
    public final int secondValue;

    public ListItem(String first, String second, int firstValue, int secondValue) {
        this.first = first;
        this.second = second;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }
}
