/*
 * Bundles the title settings that TBOptions copies out: text and bar colors, title text, an
 * optional custom title view and two click callbacks. Every constructor delegates to the
 * six-argument one, filling the parts it omits with null or an empty title.
 */
package com.fenlavo.emoba.widgets.toolbar;

import android.view.View;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.delegates.Callback;

public class TBTitleOptions {
    public Integer textColor;
    public Integer barColor;
    public String text;
    public View customView;
    public Callback dropdownClickAction;
    public Callback titleClickAction;

    public TBTitleOptions(Integer textColor, Integer barColor, String titleText) {
        this(textColor, barColor, titleText, null, null, null);
    }

    public TBTitleOptions(Integer textColor, Integer barColor, String titleText, Callback titleClickAction) {
        this(textColor, barColor, titleText, null, null, titleClickAction);
    }

    public TBTitleOptions(Integer textColor, Integer barColor, View customView, Callback dropdownClickAction) {
        this(textColor, barColor, "", customView, dropdownClickAction, null);
    }

    public TBTitleOptions(View customView, Callback dropdownClickAction) {
        // Passes color resource ids, which ToolBarController resolves through
        // getResources().getColor before it falls back to treating them as raw colors.
        this(R.color.white, R.color.black, "", customView, dropdownClickAction, null);
    }


    public TBTitleOptions(Integer textColor, Integer barColor, String titleText, View customView, Callback dropdownClickAction, Callback titleClickAction) {
        this.textColor = textColor;
        this.barColor = barColor;
        this.text = titleText;
        this.customView = customView;
        this.dropdownClickAction = dropdownClickAction;
        this.titleClickAction = titleClickAction;
    }
}
