package com.fenlavo.emoba.models;

/**
 * A row of a multi-select picker: its label and whether it is checked.
 */
public class CheckableItem {
    public String label;
    public boolean isChecked;

    public CheckableItem(String label, boolean isChecked) {
        this.label = label;
        this.isChecked = isChecked;
    }
}
