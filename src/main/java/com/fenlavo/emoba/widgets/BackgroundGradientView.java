/*
 * Fills a LinearLayout's canvas with a two-color linear gradient in onDraw, which runs before the
 * children are drawn. Colors and direction come from XML attributes in init, or later from
 * changeBackgroundGradientColors. Each paint turns the direction into start and end points from
 * the current size. The static darker helper scales a color's channels and does not use the view.
 */
package com.fenlavo.emoba.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.fenlavo.emoba.R;

@SuppressWarnings("unused")
public class BackgroundGradientView extends LinearLayout {
    private final static String TAG = "BackgroundGradientView";

    private int startColor = Color.parseColor("#e4e9f5");
    private int endColor = Color.parseColor("#fffdf8");
    private Direction direction = Direction.horizontalLTR;

    /**
     * This constructor skips init, so the field defaults for colors and direction stay in effect.
     */
    public BackgroundGradientView(Context context) {
        super(context);
        // ViewGroups skip onDraw by default; clearing this flag is what lets the gradient paint.
        this.setWillNotDraw(false);
    }

    public BackgroundGradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setWillNotDraw(false);

        init(context, attrs, 0);
    }

    public BackgroundGradientView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        this.setWillNotDraw(false);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle){
        TypedArray attributeArray = context.obtainStyledAttributes(
                attrs,R.styleable.BackgroundGradientView, defStyle, 0);

        try {

            startColor = attributeArray.getColor(R.styleable.BackgroundGradientView_startColor,startColor);
            endColor = attributeArray.getColor(R.styleable.BackgroundGradientView_endColor, endColor);

            // The value is used as a Direction ordinal, so reordering the enum changes what each
            // value selects; absent gives 0 (horizontalLTR), and an index past the end keeps the
            // current direction.
            int directionIndex = attributeArray.getInt(R.styleable.BackgroundGradientView_gradientDirection, 0);
            if (Direction.values().length > directionIndex)
                direction = Direction.values()[directionIndex];

        } catch (IllegalArgumentException e) {
            // Colors assigned before the exception keep their new values; the rest stay at their
            // defaults.
            e.printStackTrace();
        } finally {
            attributeArray.recycle();
        }
    }

    public enum Direction {
        horizontalLTR,
        horizontalRTL,
        verticalTTB,
        verticalBTT,
        diagonalTopLeft,
        diagonalTopRight,
        diagonalBottomRight,
        diagonalBottomLeft
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawControlBackground(canvas);
    }

    private void drawControlBackground(Canvas canvas) {

        // In the layout editor these preview colors overwrite the fields themselves, so they also
        // replace colors set earlier.
        if(this.isInEditMode()) {
            startColor = Color.parseColor("#00ffffff");
            endColor = Color.parseColor("#FF515151");
        }

        Paint paint = new Paint();
        // Points are in view pixels; each case picks two corners or edges to run the gradient
        // between, e.g. verticalBTT goes from (0, height) to (0, 0).
        int x_start = 0, y_start = 0, x_end = 0, y_end = 0;

        switch (direction){
            case verticalBTT:{
                x_start = 0;
                y_start = getHeight();
                x_end = 0;
                y_end = 0;
                break;
            }
            case verticalTTB: {
                x_start = 0;
                y_start = 0;
                x_end = 0;
                y_end = getHeight();
                break;
            }
            case horizontalLTR:{
                x_start = 0;
                y_start = 0;
                x_end = getWidth();
                y_end = 0;
                break;
            }
            case horizontalRTL:{
                x_start = getWidth();
                y_start = 0;
                x_end = 0;
                y_end = 0;
                break;
            }
            case diagonalTopLeft:{
                x_start = 0;
                y_start = 0;
                x_end = getWidth();
                y_end = getHeight();
                break;
            }
            case diagonalTopRight:{
                x_start = getWidth();
                y_start = 0;
                x_end = 0;
                y_end = getHeight();
                break;
            }
            case diagonalBottomLeft:{
                x_start = 0;
                y_start = getHeight();
                x_end = getWidth();
                y_end = 0;
                break;
            }
            case diagonalBottomRight:{
                x_start = getWidth();
                y_start = getHeight();
                x_end = 0;
                y_end = 0;
                break;
            }
        }

        // Stops 0, 0.85 and 1 blend from startColor to endColor over the first 85% of the line and
        // hold endColor for the last 15%.
        Shader shader = new LinearGradient(x_start, y_start, x_end, y_end, new int[]{startColor, endColor, endColor}, new float[]{0f, 0.85f, 1f}, Shader.TileMode.CLAMP);
        paint.setShader(shader);

        // drawPaint fills the whole clip area, not just the gradient line.
        canvas.drawPaint(paint);
    }

    /**
     * Multiplies red, green and blue by factor and keeps alpha, e.g. factor 0.5 turns (255, 200,
     * 100) into (127, 100, 50); negative results become 0.
     */
    public static int darker (int color, float factor) {
        int a = Color.alpha( color );
        int r = Color.red( color );
        int g = Color.green( color );
        int b = Color.blue( color );

        return Color.argb( a,
                Math.max( (int)(r * factor), 0 ),
                Math.max( (int)(g * factor), 0 ),
                Math.max( (int)(b * factor), 0 ) );
    }

    /**
     * Redraws the view with the new colors.
     */
    public void changeBackgroundGradientColors(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        requestLayout();
        // invalidate schedules onDraw with the new colors; in edit mode the preview colors replace
        // them again.
        invalidate();
    }
}
