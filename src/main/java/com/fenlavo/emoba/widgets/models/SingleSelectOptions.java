/*
 * Holds the choices, the starting position, an optional adapter and a row layout id for a
 * single-choice control. The raw List accepts any element type.
 */
package com.fenlavo.emoba.widgets.models;

import android.widget.ArrayAdapter;

import java.util.List;

public class SingleSelectOptions {

    public List selectOptions;
    public Integer initialSelectedPosition;
    public ArrayAdapter arrayAdapter;
    public int layoutResourceId;

    public SingleSelectOptions(List selectOptions, Integer initialSelectedPosition) {
        // The short form leaves the adapter null and the layout id at -1, a value no resource id
        // takes.
        this(selectOptions, initialSelectedPosition, null, -1);
    }
    public SingleSelectOptions(List selectOptions, Integer initialSelectedPosition, ArrayAdapter arrayAdapter, int layoutResourceId) {
        this.selectOptions = selectOptions;
        this.initialSelectedPosition = initialSelectedPosition;
        this.arrayAdapter = arrayAdapter;
        this.layoutResourceId = layoutResourceId;
    }
}
