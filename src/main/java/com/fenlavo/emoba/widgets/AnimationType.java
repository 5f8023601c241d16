/*
 * Names the interpolator EMAnimation.handleInterpolator installs.
 */
package com.fenlavo.emoba.widgets;

public enum AnimationType {
    Bounce,
    Overshoot,
    Decelerate,
    Accelerate,
    Anticipate,
    FastOutSlowIn,
    Linear
}
