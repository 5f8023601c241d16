package com.fenlavo.brandintegrity.widgets.dropdown;

/**
 * Pairs a display label with the value it stands for. Both fields are public and mutable.
 */
public class DropdownItemProtocol {
    //region Fields

    /** The string label for display purposes */
    public String label;
    /** The actual selected object */
    public Object object;

    //endregion

    //region Constructors

    public DropdownItemProtocol(String label, Object object) {
        this.label = label;
        this.object = object;
    }

    //endregion
}
