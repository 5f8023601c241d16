/*
 * Holds whether the toolbar draws its shadow strip and the strip's base color, which defaults to
 * Color.BLACK when only the flag is given.
 */
package com.fenlavo.emoba.widgets.toolbar;

import android.graphics.Color;

public class TBShadowOptions {
    public boolean showShadow = false;
    public int baseColor;

    public TBShadowOptions(boolean show, int baseColor) {
        this.showShadow = show;
        this.baseColor = baseColor;
    }

    public TBShadowOptions(boolean show) {
        this(show, Color.BLACK);
    }

}
