/*
 * Grows each of three dots in turn toward its large size, one third of the cycle per dot, writing
 * the new bounds into the shared rects of LoadingDots.CanvasCache and then asking the view to
 * redraw. It needs LoadingDots.drawDots to have run at least once, because that call stores the
 * small and large reference rects as original values. onDraw draws the animated current bounds and
 * then resets them to the small size.
 */
package com.fenlavo.emoba.widgets.dots;

import android.view.animation.Transformation;

import com.fenlavo.emoba.widgets.AnimationType;
import com.fenlavo.emoba.widgets.EMAnimation;

public class DotAnimation extends EMAnimation {

	private LoadingDots dotsView;

	public DotAnimation(LoadingDots dotsView, AnimationType type) {
		this.dotsView = dotsView;
		// Set interpolator
		handleInterpolator(type);
	}

	/**
	 * Linear interpolation from the small rect's original edges to the large rect's original
	 * edges: ratio 0 gives the small dot and ratio 1 the large one. For example, original left 100
	 * and large left 88 at ratio 0.5 give 100 - 12 * 0.5 = 94.
	 */
	private void updateRect(AnimatableRectF rect, AnimatableRectF largeRect, float ratio) {
		float left = rect.originalLeft - ((rect.originalLeft - largeRect.originalLeft) * ratio);
		float top = rect.originalTop - ((rect.originalTop - largeRect.originalTop) * ratio);

		float right = rect.originalRight + ((largeRect.originalRight - rect.originalRight) * ratio);
		float bottom = rect.originalBottom + ((largeRect.originalBottom - rect.originalBottom) * ratio);

		rect.updateRect(left, top, right, bottom);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation) {
		float totalDuration = this.getDuration();

		float firstCircleTime = 0f;
		float secondCircleTime = 0f;
		float thirdCircleTime = 0f;

		// For interpolatedTime 0.5, only the second-third branch runs, giving secondCircleTime
		// 0.16666666; times 3 that is a ratio of about 0.5, so the second dot is halfway grown.
		if (interpolatedTime < 0.33333334f) {
			firstCircleTime = interpolatedTime;
		}
		if (interpolatedTime < 0.6666667f && interpolatedTime > 0.33333334f) {
			secondCircleTime = interpolatedTime - 0.33333334f;
		}
		if (interpolatedTime < 1.0f && interpolatedTime > 0.6666667f) {
			thirdCircleTime = interpolatedTime - 0.6666667f;
		}
		if (interpolatedTime < 0.33333334f) {
			updateRect(LoadingDots.CanvasCache.firstCircleRect, LoadingDots.CanvasCache.firstCircleLargeRect, firstCircleTime * 3f);
		}
		// The bounds here are inclusive but the time checks above are strict, so at exactly
		// 0.33333334 secondCircleTime stays 0 and the second dot is set to its small bounds.
		if (interpolatedTime <= 0.6666667f && interpolatedTime >= 0.33333334f) {
			updateRect(LoadingDots.CanvasCache.secondCircleRect, LoadingDots.CanvasCache.secondCircleLargeRect, secondCircleTime * 3f);
		}
		if (interpolatedTime <= 1.0f && interpolatedTime >= 0.6666667f) {
			updateRect(LoadingDots.CanvasCache.thirdCircleRect, LoadingDots.CanvasCache.thirdCircleLargeRect, thirdCircleTime * 3f);
		}

		// Force layout because size change(s)
		dotsView.requestLayout();
		// invalidate triggers onDraw, which draws the bounds just written.
		dotsView.invalidate();
	}

}
