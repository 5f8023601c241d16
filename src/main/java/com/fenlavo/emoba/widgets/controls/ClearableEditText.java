/*
 * Treats a finger lifted over the right compound drawable as a clear action and passes every other
 * touch to the normal EditText handling.
 */
package com.fenlavo.emoba.widgets.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * An EditText whose right compound drawable (set by the owner, e.g. a clear icon) clears the text
 * when tapped.
 */
public class ClearableEditText extends AppCompatEditText {

    public ClearableEditText(Context context) {
        super(context);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 of getCompoundDrawables is the right drawable, in the order left, top, right,
        // bottom.
        Drawable clearIcon = getCompoundDrawables()[2];
        // The hit area runs from the icon's width inside the right padding out to the edge. With
        // width 300, padding 16 and a 48-wide icon, x >= 236 clears. Only ACTION_UP clears and is
        // consumed.
        if (clearIcon != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - clearIcon.getBounds().width()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
