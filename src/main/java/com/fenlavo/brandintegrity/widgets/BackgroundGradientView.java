/*
 * LinearLayout that paints its own background as a vertical gradient from startColor at the top to
 * endColor lower down. The colors come from XML attributes and can be changed later. In the layout
 * editor they are replaced by fixed preview colors. darker is a standalone helper that scales a
 * color's RGB channels.
 */
package com.fenlavo.brandintegrity.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.fenlavo.brandintegrityandroid.R;

public class BackgroundGradientView extends LinearLayout {
    private static final String TAG = BackgroundGradientView.class.getSimpleName();

    private int startColor = Color.parseColor("#e4e9f5");
    private int endColor = Color.parseColor("#fffdf8");

    public BackgroundGradientView(Context context) {
        super(context);
        // As a ViewGroup, LinearLayout skips onDraw by default; clearing this flag makes onDraw,
        // and so the gradient, run. This constructor reads no attributes, so the default colors
        // stay.
        setWillNotDraw(false);
    }

    public BackgroundGradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        init(context, attrs, 0);
    }

    public BackgroundGradientView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // The TypedArray must be recycled after use, which the finally block does even when
        // reading fails; an IllegalArgumentException is printed and leaves the colors not yet read
        // at their earlier values.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.BackgroundGradientView, defStyleAttr, 0);

        try {
            // Styleable indices 2 and 0 pick the start and end colors. A color that is not set
            // keeps its default.
            startColor = array.getColor(2, startColor);
            endColor = array.getColor(0, endColor);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } finally {
            array.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawControlBackground(canvas);
    }

    private void drawControlBackground(Canvas canvas) {
        // In the layout editor the fields themselves are overwritten with preview colors before
        // painting.
        if (isInEditMode()) {
            startColor = Color.parseColor("#00ffffff");
            endColor = Color.parseColor("#FF515151");
        }

        Paint bgPaint = new Paint();
        // The gradient runs from y=0 to the view height. Stops at 0, 0.85 and 1, with endColor
        // used twice, make the bottom 15% solid endColor: a 1000 px view is solid from 850 px
        // down. CLAMP repeats the edge colors outside that span.
        bgPaint.setShader(new LinearGradient(
                0f, 0f,
                0, getHeight(),
                new int[]{startColor, endColor, endColor},
                new float[]{0, 0.85f, 1.00f},
                Shader.TileMode.CLAMP)
        );

        // drawPaint fills the whole clip with the shader; children are drawn afterwards, so they
        // appear on top of it.
        canvas.drawPaint(bgPaint);
    }

    /**
     * Multiplies red, green and blue by factor and truncates, keeping alpha: with factor 0.8, a
     * red channel of 200 becomes 160. Results below zero are clamped to 0.
     */
    public static int darker(final int color, final float factor) {
        final int a = Color.alpha(color);
        final int r = Color.red(color);
        final int g = Color.green(color);
        final int b = Color.blue(color);

        return Color.argb(a,
                Math.max((int) (r * factor), 0),
                Math.max((int) (g * factor), 0),
                Math.max((int) (b * factor), 0));
    }

    /**
     * invalidate schedules a redraw, so onDraw paints the gradient with the new colors.
     */
    public void changeBackgroundGradientColors(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        requestLayout();
        invalidate();
    }
}
