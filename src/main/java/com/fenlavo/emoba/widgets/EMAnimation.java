/*
 * Provides two helpers for animating views. The first is an Animation subclass whose interpolator
 * is picked from an AnimationType. The second is a static builder that returns a scale bounce as
 * an AnimatorSet that has not been started.
 */
package com.fenlavo.emoba.widgets;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

public class EMAnimation extends Animation {

    public void handleInterpolator(AnimationType type){
        // Each constant installs a new interpolator with its default settings. Switching on a null
        // type throws NullPointerException, and the default branch leaves the interpolator as it
        // was.
        switch (type){
            case Bounce: {
                this.setInterpolator(new BounceInterpolator());
                break;
            }
            case Overshoot: {
                this.setInterpolator(new OvershootInterpolator());
                break;
            }
            case Decelerate: {
                this.setInterpolator(new DecelerateInterpolator());
                break;
            }
            case Accelerate: {
                this.setInterpolator(new AccelerateInterpolator());
                break;
            }
            case Anticipate: {
                this.setInterpolator(new AnticipateInterpolator());
                break;
            }
            case FastOutSlowIn: {
                this.setInterpolator(new FastOutSlowInInterpolator());
                break;
            }
            case Linear: {
                this.setInterpolator(new LinearInterpolator());
                break;
            }
            default:    break;
        }
    }
    /**
     * Shrinks the view to 90% on both axes over 150 ms, then grows it back over the next 150 ms,
     * about 300 ms in all; the caller must call start() on the result.
     */
    public static Animator getBounceAnimation (View view){
        Long shortAnim = 150L;

        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator bounceOutXAnimation = ObjectAnimator.ofFloat(view, "scaleX", 1, 0.9F);
        ObjectAnimator bounceOutYAnimation = ObjectAnimator.ofFloat(view, "scaleY", 1, 0.9F);

        bounceOutXAnimation.setDuration(shortAnim);
        bounceOutYAnimation.setDuration(shortAnim);

        ObjectAnimator bounceInXAnimation = ObjectAnimator.ofFloat(view, "scaleX", 0.9F, 1);
        ObjectAnimator bounceInYAnimation = ObjectAnimator.ofFloat(view, "scaleY", 0.9F, 1);

        bounceInXAnimation.setDuration(shortAnim);
        // playTogether starts all four at once, so these 150 ms delays are what make the grow-back
        // follow the shrink.
        bounceInXAnimation.setStartDelay(shortAnim);
        bounceInYAnimation.setDuration(shortAnim);
        bounceInYAnimation.setStartDelay(shortAnim);

        animatorSet.playTogether(bounceOutXAnimation, bounceOutYAnimation, bounceInXAnimation, bounceInYAnimation);
        return animatorSet;

    }
}
