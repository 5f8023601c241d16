/*
 * Holds the setup for a toolbar: title text, colors, an optional custom title view, dropdown and
 * search callbacks, a search flag, and left and right lists of TBTool. Constructors fill either
 * the tool lists with search settings or the tool lists with the fields of a TBTitleOptions, and
 * setters allow chained changes afterwards. The static setupTBToolItem turns one TBTool into an
 * inflated button view. It takes the layout from the TBLocation, the icon or label from the tool's
 * ToolType, and the tint and click handling from the tool's enabled state. The static
 * equalizeToolbars waits until the two side containers have been laid out. It then either lets
 * both wrap their content, when search is shown, or widens the narrower one to the wider one's
 * width.
 */
package com.fenlavo.brandintegrity.models.toolbar;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brandintegrity.R;
import com.fenlavo.emoba.delegates.Callback;
import com.fenlavo.emoba.models.ClosureInt;
import com.fenlavo.emoba.widgets.controls.EMTextView;

import java.util.List;

public class TBOptions {

    public static final String TAG = TBOptions.class.getSimpleName();

    public String titleText;

    public Integer titleTextColor;
    public Integer titleBarColor;
    public View titleCustomView;

    public Callback dropdownClickAction;
    public Callback searchAction;

    /**
     * Boxed flag that defaults to false; the title-based constructors leave it at that default and
     * leave searchAction null.
     */
    public Boolean showSearch = false;

    public List<TBTool> leftOptions;
    public List<TBTool> rightOptions;

    /**
     * Each tool kind carries the drawable resource that setupTBToolItem draws, or null for kinds
     * drawn only as a text label; SearchField shares SearchIcon's drawable.
     */
    public enum ToolType {
        FilterIcon(R.drawable.filter_icon),
        SearchIcon(R.drawable.search_icon),
        SearchField(R.drawable.search_icon),
        PostIcon(R.drawable.post_icon),
        InfoIcon(R.drawable.info_icon),
        GearIcon(R.drawable.gear_icon),
        BackBtn(R.drawable.icon_dark_back),
        TextBtn(null),
        None(null);

        public Integer icon = null;

        ToolType(Integer icon) {
            this.icon = icon;
        }
    }

    public TBOptions(){}

    /**
     * Builds a toolbar with search settings and no title: title text, both colors, the custom view
     * and the dropdown action stay null.
     */
    public TBOptions(
            List<TBTool> leftOptions,
            List<TBTool> rightOptions,
            Boolean showSearch,
            Callback searchAction
    ) {
        this.leftOptions = leftOptions;
        this.rightOptions = rightOptions;
        this.showSearch = showSearch;
        this.searchAction = searchAction;
    }

    public TBOptions(
            List<TBTool> leftOptions,
            List<TBTool> rightOptions,
            Integer titleTextColor,
            Integer titleBarColor,
            String title
    ) {
        // Wraps the plain title values in a TBTitleOptions so both title constructors share one
        // copy path; the custom view and dropdown action end up null.
        this(leftOptions, rightOptions, new TBTitleOptions(titleTextColor, titleBarColor, title));
    }

    /**
     * titleOptions must be non-null because every title field is read from it; showSearch stays
     * false and searchAction stays null.
     */
    public TBOptions(
            List<TBTool> leftOptions,
            List<TBTool> rightOptions,
            TBTitleOptions titleOptions
    ) {
        this.leftOptions = leftOptions;
        this.rightOptions = rightOptions;
        this.titleTextColor = titleOptions.textColor;
        this.titleBarColor = titleOptions.barColor;
        this.titleText = titleOptions.text;
        this.titleCustomView = titleOptions.customView;
        this.dropdownClickAction = titleOptions.dropdownClickAction;
    }

    /**
     * Each setter returns this so calls can be chained, e.g. new
     * TBOptions().setTitleText(t).setLeftOptions(l).
     */
    public TBOptions setTitleTextColor(Integer titleTextColor) {
        this.titleTextColor = titleTextColor;
        return this;
    }

    public TBOptions setTitleBarColor(Integer titleBarColor) {
        this.titleBarColor = titleBarColor;
        return this;
    }

    public TBOptions setTitleText(String titleText) {
        this.titleText = titleText;
        return this;
    }

    public TBOptions setLeftOptions(List<TBTool> leftOptions) {
        this.leftOptions = leftOptions;
        return this;
    }

    public TBOptions setRightOptions(List<TBTool> rightOptions) {
        this.rightOptions = rightOptions;
        return this;
    }

    /**
     * Inflates one tool button for the given side with a null parent, so the returned view is not
     * attached and the caller must add it to a container.
     */
    public static View setupTBToolItem(Activity activity, TBTool tool, TBLocation location) {
        View v = null;

        switch (location) {
            case Right:
                v = activity.getLayoutInflater().inflate(R.layout.toolbar_tool_icon_btn_right, null, false);
                break;
            case Left:
                v = activity.getLayoutInflater().inflate(R.layout.toolbar_tool_icon_btn_left, null, false);
                break;
        }

        ImageView ivTool = v.findViewById(R.id.ivTool);
        EMTextView btnText = v.findViewById(R.id.btnText);

        // The tint follows the enabled state: an enabled tool uses its color and a disabled one
        // uses its disabledColor. A null result leaves the colors from the inflated layout in
        // place.
        Integer color = tool.enabled ? tool.color : tool.disabledColor;

        // Types with a drawable show the icon, plus a label only when buttonText is non-empty;
        // types without a drawable hide the icon and show buttonText as the label.
        if (tool.type.icon != null) {
            // set image
            ivTool.setVisibility(View.VISIBLE);
            ivTool.setImageDrawable(activity.getResources().getDrawable(tool.type.icon));

            if (color != null) {
                ivTool.setColorFilter(color);
            }

            if (tool.buttonText != null && !tool.buttonText.equals("")) {
                btnText.setVisibility(View.VISIBLE);
                btnText.setText(tool.buttonText);
                if (color != null) {
                    btnText.setTextColor(color);
                }
            }

        } else {
            // GONE rather than INVISIBLE, so the hidden icon takes no space beside the label.
            ivTool.setVisibility(View.GONE);
            btnText.setVisibility(View.VISIBLE);
            if (color != null) {
                btnText.setTextColor(color);
            }
            btnText.setText(tool.buttonText);
        }
        // Disabled tools and tools without an action get no click listener, so tapping them does
        // nothing here; the listener calls the action with a null argument.
        if (tool.action != null && tool.enabled) {
            v.setOnClickListener(view -> tool.action.callback(null));
        }

        return v;
    }

    /**
     * Registers two listener chains, one starting from each container. A chain records its first
     * container's width on that container's next global layout. It then listens for the other
     * container's next layout, records that width and applies the sizing. Both chains can run, so
     * the sizing may be applied twice.
     */
    public static void equalizeToolbars(
            final LinearLayout mRightToolbar,
            final LinearLayout mLeftToolbar,
            final boolean showSearch
    ) {
        // The widths live in shared ClosureInt holders because anonymous listeners cannot assign
        // captured locals; both chains read and write the same two holders.
        final ClosureInt rightWidth = new ClosureInt(0);
        final ClosureInt leftWidth = new ClosureInt(0);

        final ViewTreeObserver rightWatcher = mRightToolbar.getViewTreeObserver();
        // Adding a listener to an observer that is no longer alive throws IllegalStateException,
        // so a dead observer makes this chain be skipped.
        if (rightWatcher.isAlive()) {
            rightWatcher.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener is removed first so it runs only once; left in place, it would
                    // fire on every later layout, including the layouts caused by the width
                    // changes below. The observer is fetched again from the view because the
                    // captured one may no longer be alive.
                    mRightToolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    rightWidth.setValue(mRightToolbar.getWidth());

                    final ViewTreeObserver leftWatcher = mLeftToolbar.getViewTreeObserver();
                    if (leftWatcher.isAlive()) {
                        leftWatcher.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                mLeftToolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                leftWidth.setValue(mLeftToolbar.getWidth());

                                // With search shown, both containers go back to wrap_content and
                                // the right one centers its children vertically, so no widths are
                                // matched.
                                if (showSearch) {
                                    ViewGroup.LayoutParams layoutParams = mRightToolbar.getLayoutParams();
                                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    mRightToolbar.setLayoutParams(layoutParams);
                                    mRightToolbar.setGravity(Gravity.CENTER_VERTICAL);

                                    layoutParams = mLeftToolbar.getLayoutParams();
                                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    mLeftToolbar.setLayoutParams(layoutParams);
                                } else {
                                    // equalize the toolbar sizes
                                    ViewGroup.LayoutParams paramsL;
                                    ViewGroup.LayoutParams paramsR;

                                    // Otherwise the narrower container takes the wider one's
                                    // width. With right at 120 px and left at 80 px, left is set
                                    // to 120. On a tie, the else branch assigns right its own
                                    // equal width.
                                    if (rightWidth.getValue() > leftWidth.getValue()) {
                                        paramsL = mLeftToolbar.getLayoutParams();
                                        paramsL.width = rightWidth.getValue();
                                        mLeftToolbar.setLayoutParams(paramsL);
                                    } else {
                                        paramsR = mRightToolbar.getLayoutParams();
                                        paramsR.width = leftWidth.getValue();
                                        mRightToolbar.setLayoutParams(paramsR);
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }

        // Mirror chain that starts from the left container and then waits for the right one, with
        // the same steps as above.
        final ViewTreeObserver leftWatcher = mLeftToolbar.getViewTreeObserver();
        if (leftWatcher.isAlive()) {
            leftWatcher.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mLeftToolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    leftWidth.setValue(mLeftToolbar.getWidth());

                    final ViewTreeObserver rightWatcher = mRightToolbar.getViewTreeObserver();
                    if (rightWatcher.isAlive()) {
                        rightWatcher.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                mRightToolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                rightWidth.setValue(mRightToolbar.getWidth());

                                // Unlike the first chain, this branch resets only the right
                                // container to wrap_content; the left keeps its current width.
                                if (showSearch) {
                                    ViewGroup.LayoutParams layoutParams = mRightToolbar.getLayoutParams();
                                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    mRightToolbar.setLayoutParams(layoutParams);
                                    mRightToolbar.setGravity(Gravity.CENTER_VERTICAL);
                                } else {
                                    // equalize the toolbar sizes
                                    ViewGroup.LayoutParams paramsL;
                                    ViewGroup.LayoutParams paramsR;

                                    if (rightWidth.getValue() > leftWidth.getValue()) {
                                        paramsL = mLeftToolbar.getLayoutParams();
                                        paramsL.width = rightWidth.getValue();
                                        mLeftToolbar.setLayoutParams(paramsL);
                                    } else {
                                        paramsR = mRightToolbar.getLayoutParams();
                                        paramsR.width = leftWidth.getValue();
                                        mRightToolbar.setLayoutParams(paramsR);
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
    }
}
