/*
 * Shows a legend of three entries, each a colored circle image and a text label from the
 * legend_view layout. init() inflates that layout into this view and looks up the six child views.
 * Every setter writes straight to those views, so init() must run first. init(attrs) does that,
 * then reads colors and labels from XML attributes and applies them. The setters return this so
 * calls can be chained.
 */
package com.fenlavo.emoba.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.utils.EMDrawingUtils;

public class LegendView extends LinearLayout {
    /**
     * These defaults never reach the views; with attributes each is replaced by the attribute
     * value or R.color.white.
     */
    private int item1Color = Color.RED,
            item2Color = Color.MAGENTA,
            item3Color = Color.BLUE;
    private String item1Text = "", item2Text = "", item3Text = "";

    private TextView item1TextView, item2TextView, item3TextView;
    private ImageView item1Circle, item2Circle, item3Circle;

    public LegendView(Context context) {
        // With no attributes the circles and labels keep whatever the inflated layout defines.
        super(context);
        init();
    }

    public LegendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public LegendView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Each call inflates legend_view into this view again before reading the attributes.
     */
    public void init(AttributeSet attrs){
        init();
        // Load attributes
        final TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs, R.styleable.LegendView, 0, 0);

        try {

            item1Color = a.getColor(R.styleable.LegendView_item1Color, this.getResources().getColor(R.color.white));
            item2Color = a.getColor(R.styleable.LegendView_item2Color, this.getResources().getColor(R.color.white));
            item3Color = a.getColor(R.styleable.LegendView_item3Color, this.getResources().getColor(R.color.white));

            // getString returns null for a missing attribute, so that label is set to null.
            item1Text = a.getString(R.styleable.LegendView_item1Text);
            item2Text = a.getString(R.styleable.LegendView_item2Text);
            item3Text = a.getString(R.styleable.LegendView_item3Text);

            // The fields are not read anywhere else, so only these calls put the values on screen.
            setItemLabels(item1Text, item2Text, item3Text);
            setItemColors(item1Color, item2Color, item3Color);


        } finally {
            a.recycle();
        }
    }

    private void init() {
        inflate(getContext(), R.layout.legend_view, this);

        item1TextView = (TextView) findViewById(R.id.item1TextView);
        item2TextView = (TextView) findViewById(R.id.item2TextView);
        item3TextView = (TextView) findViewById(R.id.item3TextView);

        item1Circle = (ImageView) findViewById(R.id.item1Circle);
        item2Circle = (ImageView) findViewById(R.id.item2Circle);
        item3Circle = (ImageView) findViewById(R.id.item3Circle);
    }

    public LegendView setItemLabels(String item1Text, String item2Text, String item3Text) {
        // Sets labels 1, 2 and 3 in that order on the same instance.
        return setItem1Label(item1Text).setItem2Label(item2Text).setItem3Label(item3Text);
    }
    public LegendView setItem1Label(String item1Text) {
        item1TextView.setText(item1Text);
        return this;
    }
    public LegendView setItem2Label(String item2Text){
        item2TextView.setText(item2Text);
        return this;
    }
    public LegendView setItem3Label(String item3Text){
        item3TextView.setText(item3Text);
        return this;
    }

    public LegendView setItemColors(int item1Color, int item2Color, int item3Color) {
        return setItem1Color(item1Color).setItem2Color(item2Color).setItem3Color(item3Color);
    }
    public LegendView setItem1Color(int item1Color) {
        // Passes the circle view, the layer id R.id.circle and the color to
        // EMDrawingUtils.setDrawableLayerColor.
        EMDrawingUtils.setDrawableLayerColor(item1Circle, R.id.circle, item1Color);
        return this;
    }
    public LegendView setItem2Color(int item2Color){
        EMDrawingUtils.setDrawableLayerColor(item2Circle, R.id.circle, item2Color);
        return this;
    }
    public LegendView setItem3Color(int item3Color){
        EMDrawingUtils.setDrawableLayerColor(item3Circle, R.id.circle, item3Color);
        return this;
    }
}
