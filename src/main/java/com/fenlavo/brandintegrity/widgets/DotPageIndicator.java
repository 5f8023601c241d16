package com.fenlavo.brandintegrity.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Page dots for a multi-step form: numPages dots in a centred row, the current page's dot
 * filled in fillColor and the others outlined. It is driven by the page numbers it is given,
 * not by a ViewPager.
 */
public class DotPageIndicator extends View {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private int numPages;
    private int currPageNum;

    public DotPageIndicator(Context context) {
        this(context, null);
    }

    public DotPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 4 * density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.DKGRAY);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
        strokePaint.setColor(Color.GRAY);
    }

    // Without a pager to follow, the current dot always sits on its page: it always snaps.
    public boolean isSnap() {
        return true;
    }

    public void setSnap(boolean snap) {
    }

    public void setFillColor(int fillColor) {
        fillPaint.setColor(fillColor);
        invalidate();
    }

    public int getNumPages() {
        return numPages;
    }

    public void setNumPages(int numPages) {
        this.numPages = numPages;
        requestLayout();
        invalidate();
    }

    public int getCurrPageNum() {
        return currPageNum;
    }

    public void setCurrPageNum(int currPageNum) {
        this.currPageNum = currPageNum;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (getPaddingLeft() + getPaddingRight() + numPages * radius * 2 + Math.max(0, numPages - 1) * radius * 2) + 1;
        int height = (int) (getPaddingTop() + getPaddingBottom() + radius * 2) + 1;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (numPages <= 0) return;

        float spacing = radius * 4;
        float rowWidth = (numPages - 1) * spacing;
        float startX = (getWidth() - rowWidth) / 2f;
        float cy = getHeight() / 2f;

        for (int i = 0; i < numPages; i++) {
            float cx = startX + i * spacing;
            if (i == currPageNum) {
                canvas.drawCircle(cx, cy, radius, fillPaint);
            } else {
                canvas.drawCircle(cx, cy, radius - strokePaint.getStrokeWidth() / 2, strokePaint);
            }
        }
    }
}
