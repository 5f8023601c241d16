/*
 * One colored arc of a PercentView. The constructor leaves currAngle at 0, and onDraw sweeps
 * currAngle degrees and overwrites sweepAngle with the arc's start angle.
 */
package com.fenlavo.emoba.widgets.percentview;

public class PercentViewPiece {
    public int color;
    public float startAngle;
    public float sweepAngle;
    public float currAngle;

    public PercentViewPiece(int color, float startAngle, float sweepAngle) {
        this.color = color;
        this.startAngle = startAngle;
        this.sweepAngle = sweepAngle;
    }
}
