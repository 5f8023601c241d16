/*
 * Bundles toolbar title settings (text, text and bar colors, an optional custom view and a
 * dropdown action), which the TBOptions title constructor copies field by field. The three-value
 * constructor leaves the view and the action null; the view-and-action constructor leaves the text
 * and both colors null.
 */
package com.fenlavo.brandintegrity.models.toolbar;

import android.view.View;

import com.fenlavo.emoba.delegates.Callback;

public class TBTitleOptions {

    public String text;

    public Integer textColor;
    public Integer barColor;
    public View customView;

    public Callback dropdownClickAction;

    public TBTitleOptions(
            Integer textColor,
            Integer barColor,
            String text,
            View customView,
            Callback dropdownClickAction
    ) {
        this.textColor = textColor;
        this.barColor = barColor;
        this.text = text;
        this.customView = customView;
        this.dropdownClickAction = dropdownClickAction;
    }

    public TBTitleOptions(
            Integer textColor,
            Integer barColor,
            String text
    ) {
        this(textColor, barColor, text, null, null);
    }

    public TBTitleOptions(
            View customView,
            Callback dropdownClickAction
    ) {
        this(null, null, null, customView, dropdownClickAction);
    }
}
