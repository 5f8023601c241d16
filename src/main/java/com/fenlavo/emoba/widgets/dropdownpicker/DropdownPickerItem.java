/*
 * Pairs a display label with the value it stands for; the one-argument constructor reuses the
 * label as value.
 */
package com.fenlavo.emoba.widgets.dropdownpicker;

public class DropdownPickerItem {
    public String label;
    public Object object;

    public DropdownPickerItem(final String label) {
        this(label, label);
    }

    public DropdownPickerItem(final String label, final Object object) {
        this.label = label;
        this.object = object;
    }
}
