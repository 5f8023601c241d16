/*
 * A non-swiping view pager that records the height from its first measure pass and offers helpers
 * for sizing to page content. measureCurrentView stores a view and requests a new layout;
 * measureFragment reports a view's natural height.
 */
package com.fenlavo.brandintegrity.widgets.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NoSwipeSizeableViewPager extends NoSwipeViewPager {

    //region Fields

    private View mCurrentView;

    public int viewHeight = -1;

    //endregion

    //region Constructors

    public NoSwipeSizeableViewPager(Context context) {
        super(context);
    }

    public NoSwipeSizeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //endregion

    //region Main

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // -1 marks the height as not yet recorded, so only the first measure pass sets viewHeight.
        if (viewHeight == -1) {
            viewHeight = height;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void measureCurrentView(View currentView) {
        mCurrentView = currentView;
        requestLayout();
    }

    public int measureFragment(View view) {
        if (view == null) {
            return 0;
        }

        // A measure spec of 0 is UNSPECIFIED with size 0, so the view reports its unconstrained
        // wanted height.
        view.measure(0, 0);
        return view.getMeasuredHeight();
    }

    //endregion
}
