package com.fenlavo.emoba.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.fragments.base.EMBaseFragment;
import com.fenlavo.emoba.utils.EMDrawingUtils;
import com.zl.reik.dilatingdotsprogressbar.DilatingDotsProgressBar;

/**
 * Same veil and dots layout as the Dots type of ActivityIndicatorFragment, but configured per
 * instance instead of through static fields.
 */
public class DotActivityIndicatorFragment extends EMBaseFragment {

	// Declare the progress views
	private LinearLayout indicatorBackground;
	private DilatingDotsProgressBar mDilatingDotsProgressBar;
	/**
	 * These fields are read in onCreateView, so the setters only take effect when called before
	 * the view is created. A fragment the system recreates comes back with these defaults, because
	 * they are not kept in its arguments.
	 */
	private int dotColor = R.color.colorPrimary;
	private int indicatorBackgroundColor = R.color.white;
	private int indicatorBackgroundRadius = 5;
	private int veilBackgroundColor = R.color.black;

	public DotActivityIndicatorFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate and return the layout
		View view = inflater.inflate(R.layout.fragment_dots_activity_indicator, container, false);

		// We don't want to allow interactivity with the background while the activity indicator is showing
		view.setBackgroundColor(this.getResources().getColor(veilBackgroundColor));
		// The alpha dims the dots and the indicator box as well as the veil.
		view.setAlpha(0.4f);
		// Clickable so touches stop here and do not reach the screen underneath.
		view.setClickable(true);

		// Setup the indicator background
		indicatorBackground = (LinearLayout) view.findViewById(R.id.indicatorBackground);
		// We need the corners to be round
		int radius = EMDrawingUtils.dpToPx(getActivity(), indicatorBackgroundRadius);
		EMDrawingUtils.setDrawableLayerColor(indicatorBackground.getBackground(), R.id.background, this.getResources().getColor(indicatorBackgroundColor));
		EMDrawingUtils.setDrawableLayerRadius(indicatorBackground.getBackground(), R.id.background, radius);

		// Setup the progress indictator
		mDilatingDotsProgressBar = (DilatingDotsProgressBar) view.findViewById(R.id.progress);
		// Set the color of the spinner icon
		mDilatingDotsProgressBar.setDotColor(this.getResources().getColor(dotColor));
		// Show and auto start the progress view
		mDilatingDotsProgressBar.show();

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Move the fragment to the highest elevation so that it always shows on top of the view
		// But allows for the animations to work properly
		if (Build.VERSION.SDK_INT >= 21) {
			// translationZ is only available from API 21, so the call is skipped on earlier
			// versions.
			ViewCompat.setTranslationZ(getView(), 200);
		}
	}

	public void setDotColor(int dotColor) {
		this.dotColor = dotColor;
	}

	public void setIndicatorBackgroundColor(int indicatorBackgroundColor) {
		this.indicatorBackgroundColor = indicatorBackgroundColor;
	}

	public void setIndicatorBackgroundRadius(int indicatorBackgroundRadius) {
		this.indicatorBackgroundRadius = indicatorBackgroundRadius;
	}

	public void setVeilBackgroundColor(int veilBackgroundColor) {
		this.veilBackgroundColor = veilBackgroundColor;
	}
}
