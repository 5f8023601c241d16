/*
 * Implements a toolbar view with several parts: a row of left tools, a row of right tools, a
 * title, an optional custom title view, a search field and a shadow strip, all found in one
 * inflated layout. Each constructor inflates that layout once. setup then fills every part from a
 * TBOptions, and it can be called again to rebuild the toolbar for new options. The title font,
 * size and style come from static fields set by setupFont, so they are shared by every instance
 * and apply to any setup call made afterwards.
 */
package com.fenlavo.emoba.widgets.toolbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlavo.brandintegrity.models.toolbar.TBLocation;
import com.fenlavo.emoba.R;
import com.fenlavo.emoba.delegates.Callback;
import com.fenlavo.emoba.models.EMSize;
import com.fenlavo.emoba.utils.EMDrawingUtils;
import com.fenlavo.emoba.utils.EMFontUtils;
import com.fenlavo.emoba.widgets.EMShadowGradient;

public class ToolBarController extends RelativeLayout {
    public TextView txtTitle;
    private static final String TAG = "ToolBarController";
    private LinearLayout leftToolbar;
    private LinearLayout rightToolbar;
    private EMShadowGradient shadowView;
    private static String typefaceName;
    private static int titleTextSize = 18;
    private static int titleTextStyle;
    public EditText searchField;
    private LinearLayout customView;

    private TBOptions options;

    private int toolbarHeight = 50;
    public ToolBarController(Context context) {
        super(context);
        init();
    }

    public ToolBarController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ToolBarController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates the layout into this view and caches its children. Every later method relies on
     * these ids existing in that layout.
     */
    private void init() {
        //available views
        inflate(getContext(), R.layout.widget_toolbar_controller, this);
        txtTitle        = findViewById(R.id.txtTitle);
        leftToolbar         = findViewById(R.id.leftToolbar);
        rightToolbar        = findViewById(R.id.rightToolbar);

        searchField         = findViewById(R.id.searchField);

        customView          = findViewById(R.id.customView);

        shadowView          = findViewById(R.id.shadowView);

    }

    public void setup(final Activity activity, final TBOptions options) {
        setup(activity, options, null);
    }

    //the handler receives the custom view container once setup is done
    public void setup(final Activity activity, final TBOptions options, final Callback iconRenderedHandler) {
        // Both rows are cleared first, so a repeated setup replaces the old tools instead of
        // appending to them.
        this.options = options;
        leftToolbar.removeAllViews();
        rightToolbar.removeAllViews();


        // leftOptions and rightOptions must be non-null lists. Null entries are skipped, and the
        // remaining tools keep their list order.
        for (final TBTool tool : options.leftOptions) {
            if (tool == null) continue;

            View btn = TBOptions.setupTBToolItem(activity, tool, TBLocation.Left);
            if (btn != null) {
                leftToolbar.addView(btn);
            }
        }

        for (final TBTool tool : options.rightOptions) {
            if (tool == null) continue;

            View btn = TBOptions.setupTBToolItem(activity, tool, TBLocation.Right);
            if (btn != null) {
                rightToolbar.addView(btn);
            }
        }

        // When either side has tools, the title gets a fixed width: the screen width minus half of
        // it, rounded up. For example, 1081 px gives 1081 - 540 = 541 px. With no tools the title
        // spans the full width. The counts come from size(), so null entries still count here.
        if (options.leftOptions.size() > 0 || options.rightOptions.size() > 0) {
            EMSize emSize = EMDrawingUtils.getDisplayMetrics(getContext());
            Log.d(TAG, "init: width: " + emSize.getWidth());
            Log.d(TAG, "init: width: " + (emSize.getWidth() - (emSize.getWidth() / 2)));
            RelativeLayout.LayoutParams params = (LayoutParams) txtTitle.getLayoutParams();
            params.width = emSize.getWidth() - (emSize.getWidth() / 2);
            txtTitle.setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = (LayoutParams) txtTitle.getLayoutParams();
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            txtTitle.setLayoutParams(params);
        }

        txtTitle.setText(options.titleText);
        // The typeface is applied only after setupFont has stored a name. The size is applied on
        // every call and defaults to 18.
        if (typefaceName != null) {
            EMFontUtils.setTypeface(txtTitle, typefaceName, titleTextStyle);
        }
        txtTitle.setTextSize(titleTextSize);
        // The value is first treated as a color resource id. If that lookup throws, the same
        // integer is used as a raw color, so both R.color ids and parsed colors work.
        try {
            txtTitle.setTextColor(getResources().getColor(options.titleTextColor));
        } catch (Exception e) {
            txtTitle.setTextColor(options.titleTextColor);
        }
        // The listener is always installed and checks titleClickAction at click time. Assigning
        // that field on the same options object later therefore still takes effect.
        txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (options.titleClickAction != null) {
                    options.titleClickAction.callback(view);
                }
            }
        });


        // Clearing the container before adding keeps a custom view reused across setup calls from
        // being added twice. The MATCH_PARENT params make the view fill the container.
        if (options.titleCustomView != null) {
            customView.setVisibility(VISIBLE);
            customView.removeAllViews();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            options.titleCustomView.setLayoutParams(layoutParams);
            customView.addView(options.titleCustomView);
            customView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (options.dropdownClickAction != null) {
                        options.dropdownClickAction.callback(view);
                    }
                }
            });
        } else {
            customView.setVisibility(View.GONE);
        }

        // With the shadow on, the bar color is painted on the inner container and this view is
        // made transparent. With it off, the container is transparent and this view gets the
        // color. Both paths use the resource-then-raw lookup used for the title color.
        if (options.shadowOptions != null && options.shadowOptions.showShadow) {
            shadowView.setVisibility(View.VISIBLE);
            RelativeLayout containerView = findViewById(R.id.toolbarContainerView);
            try {
                containerView.setBackgroundColor(getResources().getColor(options.titleBarColor));
            } catch (Exception e) {
                containerView.setBackgroundColor(options.titleBarColor);
            }

            // A base color of -1 skips recoloring, so the shadow view keeps the colors it already
            // has.
            if (options.shadowOptions.baseColor != -1) {
                shadowView.setBaseColor(options.shadowOptions.baseColor);
                shadowView.drawColors();
            }
            setBackgroundColor(Color.TRANSPARENT);
        } else {
            shadowView.setVisibility(View.GONE);
            RelativeLayout containerView = findViewById(R.id.toolbarContainerView);
            containerView.setBackgroundColor(Color.TRANSPARENT);
            try {
                setBackgroundColor(getResources().getColor(options.titleBarColor));
            } catch (Exception e) {
                setBackgroundColor(options.titleBarColor);
            }
        }

        // The height dimension is chosen by the same shadow condition used above.
        int toolbarHeightId;
        if (options.shadowOptions != null && options.shadowOptions.showShadow) {
            toolbarHeightId = R.dimen.toolbar_height_shadow;
        } else {
            toolbarHeightId = R.dimen.toolbar_height_no_shadow;
        }

        // The search icon is a square whose side is the chosen toolbar height in pixels minus the
        // pixels dpToPx returns for 20. It is placed at the start of the search field.
        int searchIconSize = (int) (getResources().getDimension(toolbarHeightId) - EMDrawingUtils.dpToPx(getContext(), 20));
        Drawable icon = EMDrawingUtils.resizeDrawable(getContext(), getResources().getDrawable(R.drawable.search), searchIconSize, searchIconSize);
        searchField.setCompoundDrawablesWithIntrinsicBounds( icon, null, null, null);


        // This call runs last, after every part is configured. It passes the container even when
        // it was set to GONE above.
        if (iconRenderedHandler != null) {
            iconRenderedHandler.callback(customView);
        }


    }

    /**
     * Shorthand that uses a size of 18 and the normal style.
     */
    public static void setupFont(String fontName) {
        setupFont(fontName, 18, Typeface.NORMAL);
    }

    /**
     * Only stores the values in static fields. Toolbars already set up keep their font until setup
     * runs on them again.
     */
    public static void setupFont(String fontName, int fontSize, int fontStyle) {
        typefaceName = fontName;
        titleTextSize = fontSize;
        titleTextStyle = fontStyle;
    }



}
