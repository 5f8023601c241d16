/*
 * Shows a clickable veil with a progress spinner, styled from shared companion settings that are
 * read only when the view is created. onCreateView picks the Holo or Dots builder from
 * activityIndicatorType. Each builder inflates its own layout, tints the veil, colors and rounds
 * the indicator's background layer through EMDrawingUtils, then tints the spinner. Because the
 * settings are read at creation, changing them only affects indicators created afterwards.
 * onViewCreated then raises the view's elevation on newer platforms.
 */
package com.fenlavo.brandintegrity.fragments.base

import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.brandintegrity.R
import com.fenlavo.emoba.utils.EMDrawingUtils
import com.zl.reik.dilatingdotsprogressbar.DilatingDotsProgressBar

/**
 * This class loads activity indicator dynamically
 */
class BIActivityIndicatorFragment: BIBaseFragment() {
    // View
    private var indicatorBackground: LinearLayout? = null
    /**
     * Set only by the Holo builder; it stays null when the Dots type is used.
     */
    private var mProgressView: ProgressBar? = null
    /**
     * Set only by the Dots builder; it stays null when the Holo type is used.
     */
    private var mDilatingDotsProgressBar: DilatingDotsProgressBar? = null

    /**
     * Holo tints the platform ProgressBar's indeterminate drawable, while Dots shows a
     * DilatingDotsProgressBar.
     */
    enum class ActivityIndicatorType {
        Holo,
        Dots
    }

    /**
     * These values are shared by every instance, and all of them except the radius and the type
     * are color resource IDs.
     */
    companion object {
         // to use outside
        var spinnerColor = R.color.colorPrimary
        var indicatorBackgroundColor = R.color.white
        /**
         * The radius is in dp and is converted to pixels at creation, so 5 dp at density 2.0 gives
         * 10 px.
         */
        var indicatorBackgroundRadius = 5
        var veilBackgroundColor = R.color.black
        var activityIndicatorType = ActivityIndicatorType.Holo

        /**
         * activityIndicatorType is not reset here, so a Dots selection survives this call.
         */
        fun resetToDefaultTheme() {
            spinnerColor = R.color.colorPrimary
            indicatorBackgroundRadius = 5
            indicatorBackgroundColor = R.color.white
            veilBackgroundColor = R.color.black
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return when (activityIndicatorType) {
            ActivityIndicatorType.Holo -> {
                initHoloIndicator(inflater, container)
            }

            ActivityIndicatorType.Dots -> {
                initDotsIndicator(inflater, container)
            }
        }
    }

    private fun initDotsIndicator(inflater: LayoutInflater?, container: ViewGroup?): View {
        /* Set layout */
        val view = inflater!!.inflate(R.layout.fragment_dots_activity_indicator, container, false)

        /* Set background color */
        val color = resources.getColor(veilBackgroundColor)
        // The alpha applies to the whole view, children included, so the dots and their background
        // fade too; the Holo path sets no alpha.
        val alpha = 0.4f
        view.setBackgroundColor(color)
        view.alpha = alpha
        // A clickable view consumes touches, so taps do not reach the views under the veil.
        view.isClickable = true

        /* Get indicator view background layer */
        indicatorBackground = view.findViewById(R.id.indicatorBackground) as LinearLayout
        // toInt truncates the result, so 2.5 px becomes 2.
        val radius = EMDrawingUtils.dpToPx(context, indicatorBackgroundRadius).toInt()

        /* Set indicator background color */
        EMDrawingUtils.setDrawableLayerColor(indicatorBackground!!.background, R.id.background, resources.getColor(indicatorBackgroundColor))
        EMDrawingUtils.setDrawableLayerRadius(indicatorBackground!!.background, R.id.background, radius)

        /* Set progress bar color */
        mDilatingDotsProgressBar = view.findViewById(R.id.progress) as DilatingDotsProgressBar
        mDilatingDotsProgressBar!!.setDotColor(resources.getColor(spinnerColor))
        // The dots animation starts right away, as soon as the view is built.
        mDilatingDotsProgressBar!!.show()

        return view
    }

    private fun initHoloIndicator(inflater: LayoutInflater?, container: ViewGroup?): View {
        /* Set layout */
        val view = inflater!!.inflate(R.layout.fragment_activity_indicator, container, false)

        /* Set background color */
        val color = resources.getColor(veilBackgroundColor)
        view.setBackgroundColor(color)
        view.isClickable = true

        /* Get indicator view background layer */
        indicatorBackground = view.findViewById(R.id.indicatorBackground) as LinearLayout
        val radius = EMDrawingUtils.dpToPx(context, indicatorBackgroundRadius).toInt()

        /* Set indicator background color */
        EMDrawingUtils.setDrawableLayerColor(indicatorBackground!!.background, R.id.background, resources.getColor(indicatorBackgroundColor))
        EMDrawingUtils.setDrawableLayerRadius(indicatorBackground!!.background, R.id.background, radius)

        /* Set progress bar color */
        mProgressView = view.findViewById(R.id.progressBar) as ProgressBar
        // SRC_IN keeps the drawable's shape and alpha but replaces its color with spinnerColor.
        mProgressView!!.indeterminateDrawable.setColorFilter(resources.getColor(spinnerColor), PorterDuff.Mode.SRC_IN)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // This only sets the duration for later animate() calls; no animation is started here.
            mProgressView!!.animate().setDuration(resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
        }
        return view
    }

    /**
     * On API 21 and above, raises the translation Z so the indicator draws above other views
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The value 200 is in pixels and lifts the indicator above sibling views that have
            // lower elevation.
            ViewCompat.setTranslationZ(getView(), 200f)
        }
    }
}
