/*
 * A view that fills its area with a rounded background and then draws either three dots or a
 * vector checkmark on top. All shapes and colours live in the static CanvasCache, which every
 * LoadingDots instance shares with DotAnimation and OpacityAnimation. DotAnimation writes dot
 * bounds into the cache, OpacityAnimation writes the checkmark colour, and onDraw reads both. Each
 * onDraw rebuilds frame from the drawing rect, recomputes the dots' reference rects from it, and
 * only then are those rects valid for the running animation.
 */
package com.fenlavo.emoba.widgets.dots;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.utils.EMDrawingUtils;
import com.fenlavo.emoba.widgets.AnimationType;

public class LoadingDots extends View {
	/**
	 * Static state: a colour or attribute applied through one instance changes what every other
	 * instance draws when it falls back to these values.
	 */
	public static class CanvasCache {
		/**
		 * One Paint is reused for every shape; drawBackground sets only colour and style, so other
		 * settings left from the previous dot or checkmark draw carry over.
		 */
		static public Paint paint = new Paint();

		static public int backgroundColor = Color.WHITE;
		static public int foregroundColor = Color.parseColor("#002952");
		static public int checkmarkColor = Color.parseColor("#002952");

		/**
		 * For each dot, the plain rect holds the animated current bounds and the Large rect holds,
		 * as original values, the target the dot grows toward; paths are reset and rebuilt on
		 * every draw.
		 */
		static public AnimatableRectF secondCircleRect = new AnimatableRectF();
		static public Path secondCirclePath = new Path();

		static public AnimatableRectF thirdCircleRect = new AnimatableRectF();
		static public Path thirdCirclePath = new Path();

		static public AnimatableRectF firstCircleRect = new AnimatableRectF();
		static public Path firstCirclePath = new Path();

		static public AnimatableRectF secondCircleLargeRect = new AnimatableRectF();
		static public Path secondCircleLargePath = new Path();

		static public AnimatableRectF thirdCircleLargeRect = new AnimatableRectF();
		static public Path thirdCircleLargePath = new Path();

		static public AnimatableRectF firstCircleLargeRect = new AnimatableRectF();
		static public Path firstCircleLargePath = new Path();

		static public AnimatableRectF checkmarkRect = new AnimatableRectF();
		static public Path checkmarkPath = new Path();
	}

	/**
	 * Null until the first onDraw, and replaced on every draw.
	 */
	private AnimatableRectF frame;
	private boolean drawCheckmark = false;
	private boolean drawDots = false;
	/**
	 * Color.WHITE is 0xFFFFFFFF, which is -1 as an int, so while these keep their default the draw
	 * methods' -1 check falls back to the CanvasCache colours.
	 */
	int foregroundColor = Color.WHITE;
	int backgroundColor = Color.WHITE;
	int checkmarkColor = Color.WHITE;

	private DotAnimation anim;

	/**
	 * Reads no attributes, so the shared colours stay at whatever they currently hold.
	 */
	public LoadingDots(Context context) {
		super(context);
	}

	public LoadingDots(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initWithAttrs(context, attrs, 0, 0);
	}

	public LoadingDots(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initWithAttrs(context, attrs, defStyleAttr, 0);
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public LoadingDots(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initWithAttrs(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Writes into the static cache, so inflating any LoadingDots from XML resets the colours for
	 * all instances.
	 */
	private void initWithAttrs(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		final TypedArray a = context.obtainStyledAttributes(
				attrs,
				R.styleable.LoadingDots,
				defStyleAttr,
				defStyleRes
		);

		CanvasCache.backgroundColor = a.getColor(R.styleable.LoadingDots_backgroundColor, Color.WHITE);
		// Any background other than white is passed through getTransparentColor with 0.6f; white
		// is kept as it is.
		if (CanvasCache.backgroundColor != Color.WHITE) {
			CanvasCache.backgroundColor = EMDrawingUtils.getTransparentColor(CanvasCache.backgroundColor, 0.6f);
		}
		CanvasCache.foregroundColor = a.getColor(R.styleable.LoadingDots_foregroundColor, Color.parseColor("#002952"));
		// The checkmark colour is read from the foregroundColor attribute, so the checkmark
		// follows the dot colour.
		CanvasCache.checkmarkColor = a.getColor(R.styleable.LoadingDots_foregroundColor, Color.parseColor("#002952"));
		Log.d("test", "initWithAttrs: "+ CanvasCache.backgroundColor);
		// A TypedArray from obtainStyledAttributes must be recycled after use.
		a.recycle();
	}

	/**
	 * Sets the shared and the instance fields together; it does not invalidate, so the change
	 * shows at the next draw.
	 */
	public void setForegroundCanvasColor(int canvasColor) {
		CanvasCache.foregroundColor = canvasColor;
		CanvasCache.checkmarkColor = canvasColor;

		foregroundColor = canvasColor;
		checkmarkColor = canvasColor;
	}

	public void setBackgroundCanvasColor(int canvasColor) {
		CanvasCache.backgroundColor = canvasColor;
		backgroundColor = canvasColor;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect drawingRect = new Rect(); // container
		getDrawingRect(drawingRect);

		frame = new AnimatableRectF(drawingRect);
		drawBackground(canvas);
		if (drawDots) {
			drawDots(canvas);
		}
		if (drawCheckmark) {
			drawCheckmark(canvas);
		}
	}

	/**
	 * 1200 ms per cycle gives each dot 400 ms to grow; the cycle repeats until clearAnimation.
	 * drawCheckmark is not cleared here.
	 */
	public void startLoadingAnimation() {
		drawDots = true;
		requestLayout();
		invalidate();

		anim = new DotAnimation(this, AnimationType.Linear);
		anim.setDuration((long) 1200.0f);
		anim.setRepeatCount(Animation.INFINITE);
		startAnimation(anim);
	}

	/**
	 * Stops the animation only; drawDots stays true, so dots keep being drawn.
	 */
	public void stopLoadingAnimation() {
		clearAnimation();
	}

	/**
	 * startAnimation replaces the running dot animation. The fade starts from the current shared
	 * checkmark colour and lasts 500 ms.
	 */
	public void showSuccessCheckmarkAnimation() {
		drawDots = false;
		drawCheckmark = true;
		requestLayout();
		invalidate();

		OpacityAnimation opacityAnimation = new OpacityAnimation(this, AnimationType.Decelerate, CanvasCache.checkmarkColor);
		opacityAnimation.setDuration((long) 500.0f);
		startAnimation(opacityAnimation);
	}

	private void drawBackground(Canvas canvas) {

		Paint paint = CanvasCache.paint;
		paint.setColor(backgroundColor != -1 ? backgroundColor : CanvasCache.backgroundColor);

		// A 5 dp corner radius converted to pixels for this context.
		float borderRadius = EMDrawingUtils.dpToPx(getContext(), 5);

		Path path = EMDrawingUtils.roundedRect(frame, borderRadius, borderRadius, false);
		paint.setStyle(Paint.Style.FILL);

		canvas.drawPath(path, paint);
	}

	/**
	 * Every point is a fraction of frame's width and height, so the mark scales with the view: for
	 * a frame of (0, 0, 200, 100), the first point is (107.182, 33.548).
	 */
	public void drawCheckmark(Canvas canvas) {
		Paint paint = CanvasCache.paint;
		CanvasCache.checkmarkRect.setOriginalRect(frame.left + 154, frame.top + 12, frame.left + 180, frame.top + 32);

		Path bezierPath = CanvasCache.checkmarkPath;
		// The cached path must be cleared, or each frame would append another outline.
		bezierPath.reset();
		bezierPath.moveTo(frame.left + frame.width() * 0.53591f, frame.top + frame.height() * 0.33548f);
		bezierPath.lineTo(frame.left + frame.width() * 0.52910f, frame.top + frame.height() * 0.28344f);
		bezierPath.cubicTo(frame.left + frame.width() * 0.52820f, frame.top + frame.height() * 0.27655f, frame.left + frame.width() * 0.52695f, frame.top + frame.height() * 0.27273f, frame.left + frame.width() * 0.52570f, frame.top + frame.height() * 0.27273f);
		bezierPath.cubicTo(frame.left + frame.width() * 0.52444f, frame.top + frame.height() * 0.27273f, frame.left + frame.width() * 0.52319f, frame.top + frame.height() * 0.27655f, frame.left + frame.width() * 0.52229f, frame.top + frame.height() * 0.28344f);
		bezierPath.lineTo(frame.left + frame.width() * 0.48944f, frame.top + frame.height() * 0.53482f);
		bezierPath.lineTo(frame.left + frame.width() * 0.47472f, frame.top + frame.height() * 0.42195f);
		bezierPath.cubicTo(frame.left + frame.width() * 0.47382f, frame.top + frame.height() * 0.41506f, frame.left + frame.width() * 0.47257f, frame.top + frame.height() * 0.41123f, frame.left + frame.width() * 0.47132f, frame.top + frame.height() * 0.41123f);
		bezierPath.cubicTo(frame.left + frame.width() * 0.47007f, frame.top + frame.height() * 0.41123f, frame.left + frame.width() * 0.46881f, frame.top + frame.height() * 0.41506f, frame.left + frame.width() * 0.46791f, frame.top + frame.height() * 0.42195f);
		bezierPath.lineTo(frame.left + frame.width() * 0.46110f, frame.top + frame.height() * 0.47398f);
		bezierPath.cubicTo(frame.left + frame.width() * 0.46020f, frame.top + frame.height() * 0.48087f, frame.left + frame.width() * 0.45970f, frame.top + frame.height() * 0.49043f, frame.left + frame.width() * 0.45970f, frame.top + frame.height() * 0.50000f);
		bezierPath.cubicTo(frame.left + frame.width() * 0.45970f, frame.top + frame.height() * 0.50957f, frame.left + frame.width() * 0.46020f, frame.top + frame.height() * 0.51913f, frame.left + frame.width() * 0.46110f, frame.top + frame.height() * 0.52602f);
		bezierPath.lineTo(frame.left + frame.width() * 0.47923f, frame.top + frame.height() * 0.66452f);
		bezierPath.lineTo(frame.left + frame.width() * 0.48604f, frame.top + frame.height() * 0.71656f);
		bezierPath.cubicTo(frame.left + frame.width() * 0.48694f, frame.top + frame.height() * 0.72345f, frame.left + frame.width() * 0.48819f, frame.top + frame.height() * 0.72727f, frame.left + frame.width() * 0.48944f, frame.top + frame.height() * 0.72727f);
		bezierPath.cubicTo(frame.left + frame.width() * 0.49070f, frame.top + frame.height() * 0.72727f, frame.left + frame.width() * 0.49195f, frame.top + frame.height() * 0.72345f, frame.left + frame.width() * 0.49285f, frame.top + frame.height() * 0.71656f);
		bezierPath.lineTo(frame.left + frame.width() * 0.49966f, frame.top + frame.height() * 0.66452f);
		bezierPath.lineTo(frame.left + frame.width() * 0.53591f, frame.top + frame.height() * 0.38751f);
		bezierPath.cubicTo(frame.left + frame.width() * 0.53681f, frame.top + frame.height() * 0.38062f, frame.left + frame.width() * 0.53731f, frame.top + frame.height() * 0.37106f, frame.left + frame.width() * 0.53731f, frame.top + frame.height() * 0.36149f);
		bezierPath.cubicTo(frame.left + frame.width() * 0.53731f, frame.top + frame.height() * 0.35193f, frame.left + frame.width() * 0.53681f, frame.top + frame.height() * 0.34236f, frame.left + frame.width() * 0.53591f, frame.top + frame.height() * 0.33548f);
		bezierPath.close();

		// Reset clears the colour and style left by drawBackground before setting the checkmark's
		// own.
		paint.reset();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		bezierPath.setFillType(Path.FillType.EVEN_ODD);
		paint.setStyle(Paint.Style.FILL);
		// OpacityAnimation changes only CanvasCache.checkmarkColor, so its fade shows only while
		// this instance's checkmarkColor is still -1.
		paint.setColor(checkmarkColor != -1 ? checkmarkColor : CanvasCache.checkmarkColor);
		canvas.drawPath(bezierPath, paint);
	}

	/**
	 * Records circleRect as the animation's starting point but draws the oval from
	 * animatableCircle's current bounds, which DotAnimation may have enlarged.
	 */
	public void drawDot(Canvas canvas, AnimatableRectF animatableCircle, Path path, RectF circleRect) {
		int foregroundCanvasColor = foregroundColor != -1 ? foregroundColor : CanvasCache.foregroundColor;
		Paint paint = CanvasCache.paint;

		animatableCircle.setOriginalRect(circleRect);
		path.reset();
		path.addOval(animatableCircle, Path.Direction.CW);

		paint.reset();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(foregroundCanvasColor);

		canvas.drawPath(path, paint);
	}

	public void drawDots(Canvas canvas) {
		// base
		int ovalSize = 30;
		// Sizes are raw pixels, not dp.
		float ovalLargeSize = 55;

		float center1 = 0.43077f;
		// Each dot is centred vertically, and its horizontal position is rounded to the nearest
		// pixel by flooring after adding 0.5. For a 300 x 100 frame, floor(270 * 0.43077 + 0.5) =
		// 116 and floor(70 * 0.5 + 0.5) = 35 give the rect (116, 35, 146, 65).
		RectF circle1Rect = new RectF(frame.left + (float) Math.floor((frame.width() - ovalSize) * center1 + 0.5f), frame.top + (float) Math.floor((frame.height() - ovalSize) * 0.5f + 0.5f), frame.left + (float) Math.floor((frame.width() - ovalSize) * center1 + 0.5f) + ovalSize, frame.top + (float) Math.floor((frame.height() - ovalSize) * 0.5f + 0.5f) + ovalSize);
		drawDot(canvas, CanvasCache.firstCircleRect, CanvasCache.firstCirclePath, circle1Rect);
		// Resets the current bounds to the small size after drawing, so a dot outside its third of
		// the cycle draws at base size.
		CanvasCache.firstCircleRect.updateRect(circle1Rect);

		float center2 = 0.50154f;
		RectF circle2Rect = new RectF(frame.left + (float) Math.floor((frame.width() - ovalSize) * center2 + 0.5f), frame.top + (float) Math.floor((frame.height() - ovalSize) * 0.5f + 0.5f), frame.left + (float) Math.floor((frame.width() - ovalSize) * center2 + 0.5f) + ovalSize, frame.top + (float) Math.floor((frame.height() - ovalSize) * 0.5f + 0.5f) + ovalSize);
		drawDot(canvas, CanvasCache.secondCircleRect, CanvasCache.secondCirclePath, circle2Rect);
		CanvasCache.secondCircleRect.updateRect(circle2Rect);

		float center3 = 0.56923f;
		RectF circle3Rect = new RectF(frame.left + (float) Math.floor((frame.width() - ovalSize) * center3 + 0.5f), frame.top + (float) Math.floor((frame.height() - ovalSize) * 0.5f + 0.5f), frame.left + (float) Math.floor((frame.width() - ovalSize) * center3 + 0.5f) + ovalSize, frame.top + (float) Math.floor((frame.height() - ovalSize) * 0.5f + 0.5f) + ovalSize);
		drawDot(canvas, CanvasCache.thirdCircleRect, CanvasCache.thirdCirclePath, circle3Rect);
		CanvasCache.thirdCircleRect.updateRect(circle3Rect);

		// oval large
		center1 = 0.42902f;
		// Only the reference edges are set; DotAnimation reads nothing else from the large rects.
		// For the same 300 x 100 frame this gives (105, 23, 160, 78). These rects are computed
		// after the dots are drawn, so they serve the animation frames that follow.
		CanvasCache.firstCircleLargeRect.setOriginalRect(frame.left + (float) Math.floor((frame.width() - ovalLargeSize) * center1 + 0.5f), frame.top + (float) Math.floor((frame.height() - ovalLargeSize) * 0.5f + 0.5f), frame.left + (float) Math.floor((frame.width() - ovalLargeSize) * center1 + 0.5f) + ovalLargeSize, frame.top + (float) Math.floor((frame.height() - ovalLargeSize) * 0.5f + 0.5f) + ovalLargeSize);

		center2 = 0.50158f;
		CanvasCache.secondCircleLargeRect.setOriginalRect(frame.left + (float) Math.floor((frame.width() - ovalLargeSize) * center2 + 0.5f), frame.top + (float) Math.floor((frame.height() - ovalLargeSize) * 0.5f + 0.5f), frame.left + (float) Math.floor((frame.width() - ovalLargeSize) * center2 + 0.5f) + ovalLargeSize, frame.top + (float) Math.floor((frame.height() - ovalLargeSize) * 0.5f + 0.5f) + ovalLargeSize);

		center3 = 0.57098f;
		CanvasCache.thirdCircleLargeRect.setOriginalRect(frame.left + (float) Math.floor((frame.width() - ovalLargeSize) * center3 + 0.5f), frame.top + (float) Math.floor((frame.height() - ovalLargeSize) * 0.5f + 0.5f), frame.left + (float) Math.floor((frame.width() - ovalLargeSize) * center3 + 0.5f) + ovalLargeSize, frame.top + (float) Math.floor((frame.height() - ovalLargeSize) * 0.5f + 0.5f) + ovalLargeSize);
	}

	/**
	 * Returns null before the first draw.
	 */
	public RectF getFrame() {
		return frame;
	}
}
