/*
 * Turns the end of an animation into a call of the given Callback with null, ignoring start and
 * repeat events.
 */
package com.fenlavo.brandintegrity.adapters

import android.view.animation.Animation

import com.fenlavo.emoba.delegates.Callback

class ImageAnimationListener(private val callback: Callback) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation) {

    }

    override fun onAnimationEnd(animation: Animation) {
        callback.callback(null)
    }

    override fun onAnimationRepeat(animation: Animation) {

    }
}
