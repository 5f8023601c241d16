package com.fenlavo.emoba.fragments;

import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.fragments.base.EMBaseFragment;
import com.fenlavo.emoba.utils.EMDrawingUtils;
import com.zl.reik.dilatingdotsprogressbar.DilatingDotsProgressBar;

/**
 * This fragment is used to show that a progress task is happening
 *
 * It will pick up the correct indicator type from a static type set by calling:
 *  - setActivityIndicatorType(ActivityIndicatorType newValue)
 *
 *  Colors supported are:
 *   - setSpinnerColor(int spinnerColor)
 *   - setIndicatorBackgroundColor(int indicatorBackgroundColor)
 *   - setVeilBackgroundColor(int veilBackgroundColor)
 *
 * The following defaults are applies if the config is not set
 *  - private static int spinnerColor = R.color.colorPrimary;
 *  - private static int indicatorBackgroundRadius = 5;
 *  - private static int indicatorBackgroundColor = R.color.white;
 *  - private static int veilBackgroundColor = R.color.black;
 *  - private static ActivityIndicatorType activityIndicatorType = ActivityIndicatorType.Holo;
 */
public class ActivityIndicatorFragment extends EMBaseFragment {

	// Declare the progress views
	private LinearLayout indicatorBackground;
	/**
	 * Only one of the two progress views is set, depending on the indicator type when the view was
	 * created.
	 */
	private ProgressBar mProgressView;
	private DilatingDotsProgressBar mDilatingDotsProgressBar;

	// Defaults
	private static int spinnerColor = R.color.colorPrimary;
	/**
	 * These settings are static and shared by every instance; onCreateView reads them, so a change
	 * applies to fragments whose views are created afterwards. The colour fields hold colour
	 * resource IDs, not ARGB values.
	 */
	private static int indicatorBackgroundRadius = 5;
	private static int indicatorBackgroundColor = R.color.white;
	private static int veilBackgroundColor = R.color.black;
	private static ActivityIndicatorType activityIndicatorType = ActivityIndicatorType.Holo;

	// Enum of all available indicator types
	public enum ActivityIndicatorType {
		Holo, Dots;

		public static ActivityIndicatorType fromName(String name) {
			// valueOf needs the exact constant name, e.g. "Dots"; any other name throws
			// IllegalArgumentException.
			return valueOf(name);
		}
	}

	public ActivityIndicatorFragment() {
		// Required empty public constructor
	}

	public static void resetToDefaultTheme() {
		// Resets colours and radius only; the indicator type keeps whatever was last set.
		spinnerColor = R.color.colorPrimary;
		indicatorBackgroundRadius = 5;
		indicatorBackgroundColor = R.color.white;
		veilBackgroundColor = R.color.black;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = null;

		// The type is read here, so changing it later does not affect a view that already exists.
		switch (activityIndicatorType) {
			case Holo:
				view = initHoloIndicator(inflater, container);
				break;

			case Dots:
				view = initDotsIndicator(inflater, container);
				break;
		}

		return view;
	}

	private View initDotsIndicator(LayoutInflater inflater, ViewGroup container) {

		// Inflate and return the layout
		View view = inflater.inflate(R.layout.fragment_dots_activity_indicator, container, false);

		// We don't want to allow interactivity with the background while the activity indicator is showing
		view.setBackgroundColor(this.getResources().getColor(veilBackgroundColor));
		// The alpha applies to the whole layout, so the indicator and dots are also drawn at 40%
		// opacity, not only the veil.
		view.setAlpha(0.4f);
		// A clickable root takes the touches, so views behind the veil get no input while it is
		// shown.
		view.setClickable(true);

		// Setup the indicator background
		indicatorBackground = (LinearLayout) view.findViewById(R.id.indicatorBackground);
		// We need the corners to be round
		int radius = EMDrawingUtils.dpToPx(getActivity(), indicatorBackgroundRadius);
		// The colour and radius go to the layer with id background inside the indicator's
		// background drawable. The radius is kept in dp and converted to pixels first.
		EMDrawingUtils.setDrawableLayerColor(indicatorBackground.getBackground(), R.id.background, this.getResources().getColor(indicatorBackgroundColor));
		EMDrawingUtils.setDrawableLayerRadius(indicatorBackground.getBackground(), R.id.background, radius);

		// Setup the progress indictator
		mDilatingDotsProgressBar = (DilatingDotsProgressBar) view.findViewById(R.id.progress);
		// Set the color of the spinner icon
		mDilatingDotsProgressBar.setDotColor(this.getResources().getColor(spinnerColor));
		// Show and auto start the progress view
		mDilatingDotsProgressBar.show();

		return view;
	}

	private View initHoloIndicator(LayoutInflater inflater, ViewGroup container) {

		// Inflate and return the layout
		View view = inflater.inflate(R.layout.fragment_activity_indicator, container, false);

		// We don't want to allow interactivity with the background while the activity indicator is showing
		view.setBackgroundColor(this.getResources().getColor(veilBackgroundColor));
		view.setAlpha(0.4f);
		view.setClickable(true);

		// Setup the indicator background
		indicatorBackground = (LinearLayout) view.findViewById(R.id.indicatorBackground);
		// We need the corners to be round
		int radius = EMDrawingUtils.dpToPx(getActivity(), indicatorBackgroundRadius);
		EMDrawingUtils.setDrawableLayerColor(indicatorBackground.getBackground(), R.id.background, this.getResources().getColor(indicatorBackgroundColor));
		EMDrawingUtils.setDrawableLayerRadius(indicatorBackground.getBackground(), R.id.background, radius);

		// Setup the progress indictator
		mProgressView = (ProgressBar) view.findViewById(R.id.progressBar);
		// Set the color of the spinner icon
		mProgressView.getIndeterminateDrawable().setColorFilter(this.getResources().getColor(spinnerColor), android.graphics.PorterDuff.Mode.SRC_IN);
		// Set the animation duration of the progress view
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			// Only the duration is set here; the animation itself is not started.
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			mProgressView.animate().setDuration(shortAnimTime);
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Move the fragment to the highest elevation so that it always shows on top of the view
		// But allows for the animations to work properly
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			// Elevation and translationZ exist only from API 21, so earlier versions rely on view
			// order alone for stacking.
			ViewCompat.setTranslationZ(getView(), 200);
		}
	}

	public static void setSpinnerColor(int spinnerColor) {
		// Takes a colour resource ID, which is later resolved through getResources().getColor.
		ActivityIndicatorFragment.spinnerColor = spinnerColor;
	}

	public static void setIndicatorBackgroundColor(int indicatorBackgroundColor) {
		ActivityIndicatorFragment.indicatorBackgroundColor = indicatorBackgroundColor;
	}

	public static void setIndicatorBackgroundRadius(int indicatorBackgroundRadius) {
		ActivityIndicatorFragment.indicatorBackgroundRadius = indicatorBackgroundRadius;
	}

	public static void setVeilBackgroundColor(int veilBackgroundColor) {
		ActivityIndicatorFragment.veilBackgroundColor = veilBackgroundColor;
	}

	public static void setActivityIndicatorType(ActivityIndicatorType activityIndicatorType) {
		ActivityIndicatorFragment.activityIndicatorType = activityIndicatorType;
	}
}
