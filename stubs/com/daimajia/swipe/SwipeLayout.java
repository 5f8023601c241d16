// Stand-in for daimajia's AndroidSwipeLayout (com.daimajia.swipe), which the Maven registry doesn't
// serve: a row whose last child (the surface) slides left under a horizontal swipe to reveal the
// child before it (the bottom view, kept at the right edge), and settles open or closed on release.
// Taps on the surface still reach it.
package com.daimajia.swipe;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A ViewDragHelper captures only the surface and clamps it between the left padding and that point
 * minus the bottom view's width. surfaceOffset records each drag position so that onLayout can
 * reapply it after FrameLayout puts the surface back at rest. On release, a fast leftward fling,
 * or a slow drag past half that width, settles the surface open.
 */
public class SwipeLayout extends FrameLayout {
    private final ViewDragHelper dragHelper;
    /** Surface offset from its resting place: 0 closed, -bottom width fully open. */
    private int surfaceOffset;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
    }

    private View getSurfaceView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private View getBottomView() {
        return getChildCount() > 1 ? getChildAt(getChildCount() - 2) : null;
    }

    private int getRevealWidth() {
        View bottom = getBottomView();
        return bottom == null ? 0 : bottom.getMeasuredWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View bottomView = getBottomView();
        if (bottomView != null) {
            int r = right - left - getPaddingRight();
            int t = getPaddingTop();
            bottomView.layout(r - bottomView.getMeasuredWidth(), t, r, t + bottomView.getMeasuredHeight());
        }
        View surface = getSurfaceView();
        if (surface != null) {
            surfaceOffset = Math.max(-getRevealWidth(), Math.min(0, surfaceOffset));
            surface.offsetLeftAndRight(surfaceOffset);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == getSurfaceView() && getRevealWidth() > 0;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getRevealWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            int rest = getPaddingLeft();
            return Math.max(rest - getRevealWidth(), Math.min(rest, left));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            surfaceOffset = left - getPaddingLeft();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int reveal = getRevealWidth();
            boolean open = xvel < -dragHelper.getMinVelocity()
                    || (xvel <= dragHelper.getMinVelocity() && -surfaceOffset > reveal / 2);
            dragHelper.settleCapturedViewAt(getPaddingLeft() - (open ? reveal : 0), releasedChild.getTop());
            ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
        }
    }
}
