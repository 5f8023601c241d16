/*
 * Fades the success checkmark in. On each frame it stores startColor, passed through
 * getTransparentColor with the interpolated time (0 at the start, 1 at the end), into the shared
 * CanvasCache.checkmarkColor, then redraws the view so that drawCheckmark picks up the value.
 */
package com.fenlavo.emoba.widgets.dots;

import android.graphics.Color;
import android.view.animation.Transformation;

import com.fenlavo.emoba.utils.EMDrawingUtils;
import com.fenlavo.emoba.widgets.AnimationType;
import com.fenlavo.emoba.widgets.EMAnimation;

public class OpacityAnimation extends EMAnimation {

	private LoadingDots dotsView;
	/**
	 * Always replaced by the constructor's color argument.
	 */
	private int startColor = Color.parseColor("#002952");

	public OpacityAnimation(LoadingDots dotsView, AnimationType type, int color) {
		this.dotsView = dotsView;
		this.startColor = color;
		// Set interpolator
		handleInterpolator(type);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation) {
		LoadingDots.CanvasCache.checkmarkColor = EMDrawingUtils.getTransparentColor(startColor, interpolatedTime);

		// Force layout because size change(s)
		dotsView.requestLayout();
		dotsView.invalidate();
	}

}
