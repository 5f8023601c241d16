/*
 * A layout that, once inflated from XML, inflates indicator_loading_dots into itself, finds the
 * LoadingDots view and the overlay container, and forwards colours and start/stop calls to them.
 * Colours can be set before or after that point: the setters store each value and apply it at once
 * if the child views exist, and onFinishInflate applies whatever was stored. When the layout is
 * built in code, onFinishInflate is not called, the child fields stay null, and show and hide do
 * nothing.
 */
package com.fenlavo.emoba.widgets.dots;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenlavo.emoba.R;

/*
* A loading indicator of 3 bouncing dots
* on a colored overlay background.
* This can be shown and hidden using
* the show() and hide() methods.
*/
public class LoadingDotsOverlay extends LinearLayout {

	private LoadingDots loadingDots;
	private RelativeLayout overlayContainer;

	/**
	 * Null means the colour was never set, so it is not applied.
	 */
	private Integer backgroundColor = null;
	private Integer foregroundColor = null;
	private Integer dotBackgroundColor = null;

	public LoadingDotsOverlay(Context context) {
		super(context);
		// With null attrs, init reads nothing.
		init(context, null, -1);
	}

	public LoadingDotsOverlay(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, -1);
	}

	public LoadingDotsOverlay(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs, defStyleAttr);
	}

	public void init(Context context, AttributeSet attrs, int defStyleAttr) {
		if (attrs != null) {
			final TypedArray a = context.obtainStyledAttributes(
					attrs,
					R.styleable.LoadingDotsOverlay,
					defStyleAttr,
					0
			);
			// Both default to black, so once attrs are present both colours are non-null and get
			// applied to the children.
			this.backgroundColor = a.getColor(R.styleable.LoadingDotsOverlay_backgroundColor, Color.BLACK);
			this.foregroundColor = a.getColor(R.styleable.LoadingDotsOverlay_foregroundColor, Color.BLACK);
			a.recycle();
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Init views:
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Passing this as the root attaches the layout to this view, and inflate then returns this
		// view, so both lookups search its subtree.
		View inflatedView = inflater.inflate(R.layout.indicator_loading_dots, this);
		this.loadingDots = (LoadingDots) inflatedView.findViewById(R.id.loadingDots);
		this.overlayContainer = (RelativeLayout) inflatedView.findViewById(R.id.overlayContainer);

		// Apply settings:
		if (this.backgroundColor != null) {
			this.overlayContainer.setBackgroundColor(this.backgroundColor);
		}
		if (this.dotBackgroundColor != null) {
			this.loadingDots.setBackgroundCanvasColor(this.dotBackgroundColor);
		}
		if (this.foregroundColor != null) {
			this.loadingDots.setForegroundCanvasColor(this.foregroundColor);
		}
	}

	// Set background color
	public void setOverlayBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
		if (this.overlayContainer != null) {
			this.overlayContainer.setBackgroundColor(backgroundColor);
		}
	}

	// Set LoadingDots color
	public void setDotColors(int backgroundColor, int foregroundColor) {
		// Overwrites the same foregroundColor field that the XML attribute fills.
		this.dotBackgroundColor = backgroundColor;
		this.foregroundColor = foregroundColor;
		if (this.loadingDots != null) {
			this.loadingDots.setBackgroundCanvasColor(backgroundColor);
			this.loadingDots.setForegroundCanvasColor(foregroundColor);
		}
	}

	// Show/hide overlay with loading indicator:

	public void show() {
		// Before inflation, loadingDots is null and the call does nothing.
		if (this.loadingDots != null) {
			this.loadingDots.startLoadingAnimation();
		}
	}

	public void hide() {
		// Stops the animation only; the view's visibility is not changed here.
		if (this.loadingDots != null) {
			this.loadingDots.stopLoadingAnimation();
		}
	}

}
