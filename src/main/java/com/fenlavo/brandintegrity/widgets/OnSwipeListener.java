package com.fenlavo.brandintegrity.widgets;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns flings into swipes: override onSwipe to hear the direction. The direction is read from
 * the fling's angle, a quarter of the circle each.
 */
public class OnSwipeListener extends GestureDetector.SimpleOnGestureListener {

    public enum Direction {
        up,
        down,
        left,
        right;

        /**
         * Angle in degrees, 0 pointing right and counting anticlockwise (screen y grows down).
         */
        public static Direction fromAngle(double angle) {
            if (angle >= 45 && angle < 135) return up;
            if (angle >= 135 && angle < 225) return left;
            if (angle >= 225 && angle < 315) return down;
            return right;
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Without this the detector never sees the fling that follows.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || e2 == null) return false;
        double angle = Math.toDegrees(Math.atan2(e1.getY() - e2.getY(), e2.getX() - e1.getX()));
        if (angle < 0) angle += 360;
        return onSwipe(Direction.fromAngle(angle));
    }

    /**
     * Returns whether the swipe was handled; false here.
     */
    public boolean onSwipe(Direction direction) {
        return false;
    }
}
