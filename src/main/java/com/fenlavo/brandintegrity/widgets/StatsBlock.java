/*
 * Builds a vertical, centred pair of text views in code: a large value above a smaller label. Each
 * constructor runs init after the superclass constructor. Afterwards setValue changes only the
 * value text, so callers update the number while the label keeps what it was given when the view
 * was inflated.
 */
package com.fenlavo.brandintegrity.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One profile statistic: its value above its label. The label is the layout's android:text.
 */
public class StatsBlock extends LinearLayout {

    private TextView txtValue;
    private TextView txtLabel;

    public StatsBlock(Context context) {
        super(context);
        init(context, null);
    }

    public StatsBlock(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public StatsBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        txtValue = new TextView(context);
        txtValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        txtValue.setGravity(Gravity.CENTER_HORIZONTAL);
        // The value shows "0" until setValue is first called.
        txtValue.setText("0");
        addView(txtValue);

        txtLabel = new TextView(context);
        txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        txtLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        // Only inflation from XML supplies attrs, so a StatsBlock made with the one-argument
        // constructor gets an empty label.
        if (attrs != null) {
            // Index 0 of the TypedArray is android.R.attr.text, the only attribute requested, and
            // the array must be recycled once read.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            txtLabel.setText(a.getText(0));
            a.recycle();
        }
        addView(txtLabel);
    }

    public void setValue(String value) {
        txtValue.setText(value);
    }
}
