/*
 * Holds one dropdown entry: a numeric id, the shown label, a sub-label, an arbitrary data payload,
 * and the isSelected flag that EMDropdown sets and reads when it draws rows.
 */
package com.fenlavo.emoba.widgets.dropdown;

public class DropdownItem
{
    public int id;
    public String label;
    public String subLabel;
    public Object data;
    public boolean isSelected;

    public DropdownItem(int id, String label)
    {
        // The shorter constructors pass an empty sub-label and null data to the four-argument one.
        this(id, label, "", null);
    }

    public DropdownItem(int id, String label, String subLabel)
    {
        this(id, label, subLabel, null);
    }

    public DropdownItem(int id, String label, Object data)
    {
        this(id, label, "", data);
    }

    public DropdownItem(int id, String label, String subLabel, Object data)
    {
        this.id = id;
        this.label = label;
        this.subLabel = subLabel;
        this.data = data;
    }

}
