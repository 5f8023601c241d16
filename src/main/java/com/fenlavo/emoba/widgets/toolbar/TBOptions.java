/*
 * Describes what a toolbar shows: the left and right tool lists, the title text and colors, an
 * optional custom title view, click callbacks and shadow settings. It also turns a single tool
 * into a view. ToolBarController.setup reads one of these objects and calls setupTBToolItem for
 * each non-null tool, adding the result to the left or right row. Title fields are set in one of
 * three ways: directly, copied out of a TBTitleOptions by the constructors, or through chained
 * setters. The static customImageButtonHandler is shared by every toolbar and runs for each icon
 * tool rendered after it is assigned.
 */
package com.fenlavo.emoba.widgets.toolbar;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.fenlavo.brandintegrity.models.toolbar.TBLocation;
import com.fenlavo.emoba.R;
import com.fenlavo.emoba.delegates.Callback;
import com.fenlavo.emoba.widgets.controls.EMTextView;

import java.util.List;

public class TBOptions {
    public static final String TAG = "TBOptions";

    public enum ToolType {
        IconBtn,
        TextBtn,
        IconTextBtn,
        None
    }

    /**
     * Each title color may hold either a color resource id or a raw color int. ToolBarController
     * tries the resource lookup first and falls back to using the integer as a color.
     */
    public Integer titleTextColor;
    public Integer titleBarColor;
    public String titleText;
    public View titleCustomView;
    /**
     * Invoked with the clicked custom view container. titleClickAction instead receives the
     * clicked title text view.
     */
    public Callback dropdownClickAction;
    public Callback titleClickAction;
    public List<TBTool> leftOptions;
    public List<TBTool> rightOptions;
    public TBShadowOptions shadowOptions;
    public Boolean showSearch = false;

    public Integer visibility = View.VISIBLE;

    // called with the image view of every rendered icon tool
    public static Callback customImageButtonHandler;


    //-------------------------------------------
    // Constructors
    //-------------------------------------------

    public TBOptions() {

    }

    public TBOptions(Integer visibility) {
        this.visibility = visibility;
    }

    public TBOptions(List<TBTool> leftOptions, List<TBTool> rightOptions) {
        this.leftOptions = leftOptions;
        this.rightOptions = rightOptions;
    }

    public TBOptions(Integer visibility, TBShadowOptions shadowOptions) {
        this.visibility = visibility;
        this.shadowOptions = shadowOptions;
    }

    /**
     * Copies the title fields out of titleOptions, which must be non-null. Reassigning
     * titleOptions fields later does not reach this object, because only the current values are
     * copied.
     */
    public TBOptions(List<TBTool> leftOptions, List<TBTool> rightOptions, TBTitleOptions titleOptions) {
        this.leftOptions = leftOptions;
        this.rightOptions = rightOptions;
        this.titleTextColor = titleOptions.textColor;
        this.titleBarColor = titleOptions.barColor;
        this.titleText = titleOptions.text;
        this.titleCustomView = titleOptions.customView;
        this.dropdownClickAction = titleOptions.dropdownClickAction;
        this.titleClickAction = titleOptions.titleClickAction;
    }

    /**
     * Performs the same title copy as the three-argument title constructor and also stores the
     * shadow settings.
     */
    public TBOptions(List<TBTool> leftOptions, List<TBTool> rightOptions, TBTitleOptions titleOptions, TBShadowOptions shadowOptions) {
        this.leftOptions = leftOptions;
        this.rightOptions = rightOptions;
        this.titleTextColor = titleOptions.textColor;
        this.titleBarColor = titleOptions.barColor;
        this.titleText = titleOptions.text;
        this.titleCustomView = titleOptions.customView;
        this.dropdownClickAction = titleOptions.dropdownClickAction;
        this.titleClickAction = titleOptions.titleClickAction;
        this.shadowOptions = shadowOptions;
    }
    public TBOptions(List<TBTool> leftOptions, List<TBTool> rightOptions, Integer titleTextColor, Integer titleBarColor, String titleText) {
        this.leftOptions = leftOptions;
        this.rightOptions = rightOptions;
        this.titleTextColor = titleTextColor;
        this.titleBarColor = titleBarColor;
        this.titleText = titleText;
    }

    //-------------------------------------------
    // Setters
    //-------------------------------------------

    public TBOptions setTitleTextColor(Integer color) {
        this.titleTextColor = color;
        // Returning this lets setters be chained, as in new
        // TBOptions().setTitleText(t).setLeftOptions(l).
        return this;
    }

    public TBOptions setTitleBarColor(Integer color) {
        this.titleBarColor = color;
        return this;
    }

    public TBOptions setTitleText(String title) {
        this.titleText = title;
        return this;
    }

    public TBOptions setLeftOptions(List<TBTool> leftTools) {
        this.leftOptions = leftTools;
        return this;
    }

    public TBOptions setRightOptions(List<TBTool> rightTools) {
        this.rightOptions = rightTools;
        return this;
    }

    //-------------------------------------------
    // Public Methods
    //-------------------------------------------

    public static View setupTBToolItem(final Activity activity, final TBTool tool, TBLocation location) {
        View toolView = null;

        // The location only picks which layout is inflated; every later step is the same for both
        // sides. The view is inflated without a parent, so the caller attaches it to its row.
        switch (location) {
            case Right:
                toolView =  activity.getLayoutInflater().inflate(R.layout.toolbar_tool_icon_btn_right, null, false);
                break;
            case Left:
                toolView =  activity.getLayoutInflater().inflate(R.layout.toolbar_tool_icon_btn_left, null, false);
                break;
        }

        // Both layouts must contain these two ids, since the code below uses them without checks.
        final ImageView ivTool = toolView.findViewById(R.id.ivTool);
        final EMTextView txtButton = toolView.findViewById(R.id.btnText);

        // Enabled tools take tool.color and disabled ones take disabledColor. Either may be null,
        // and then no tint or text color is applied below.
        Integer buttonColor = (tool.enabled) ? tool.color : tool.disabledColor;

        // A non-null icon shows the drawable, tinted, and adds the text only when buttonText is
        // non-empty. Without an icon, the image is hidden and the text is always shown, even when
        // empty.
        if (tool.icon != null) {
            ivTool.setVisibility(View.VISIBLE);
            ivTool.setImageDrawable(activity.getResources().getDrawable(tool.icon));
            if (buttonColor != null) {
                ivTool.setColorFilter(buttonColor);
            }

            if (!tool.buttonText.equals("")) {
                txtButton.setVisibility(View.VISIBLE);
                txtButton.setText(tool.buttonText);
                if (buttonColor != null) {
                    txtButton.setTextColor(buttonColor);
                }
            }

            // The shared handler runs before the tool's own postToolRenderHandler, so per-tool
            // changes to the image view are applied last.
            if (customImageButtonHandler != null) {
                customImageButtonHandler.callback(ivTool);
            }

            if (tool.postToolRenderHandler != null) {
                tool.postToolRenderHandler.callback(ivTool);
            }

        } else {
            ivTool.setVisibility(View.GONE);
            txtButton.setVisibility(View.VISIBLE);
            if (buttonColor != null) {
                txtButton.setTextColor(buttonColor);
            }

            txtButton.setText(tool.buttonText);
        }

        // Disabled tools get no listener, so they ignore clicks, and the action receives the
        // TBTool itself rather than the view. For example, a tool built with enabled false is
        // drawn in disabledColor and clicking it does nothing.
        if (tool.action != null && tool.enabled) {
            toolView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tool.action.callback(tool);
                }
            });
        }

        return toolView;
    }
}
