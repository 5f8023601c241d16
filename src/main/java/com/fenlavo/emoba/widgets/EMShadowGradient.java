/*
 * Draws a shadow-like fade as a row or column of solid child views, each 1 dp thick, inside a
 * container inflated from widget_shadow_gradient. init reads the base color, the direction and any
 * numeric layout_width or layout_height from XML. onFinishInflate inflates the container and calls
 * drawColors. drawColors asks EMColorUtils for a color list between two endpoints and adds one
 * stripe per color. setVisibility redraws once the container exists, while setBaseColor only
 * stores the value.
 */
package com.fenlavo.emoba.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.utils.EMColorUtils;
import com.fenlavo.emoba.utils.EMDrawingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EMShadowGradient extends LinearLayout {

    public enum Direction {
        topInset,topOutset,
        leftInset, leftOutset,
        bottomInset, bottomOutset,
        rightInset, rightOutset
    }

    private int baseColor;
    /**
     * Applies only when there are no attributes or the index is out of range; attributes without a
     * direction give index 0, topInset.
     */
    private Direction direction = Direction.bottomOutset;

    /**
     * Set only in onFinishInflate, so drawColors needs the view to have been inflated from XML
     * first.
     */
    LinearLayout gradientContainer;

    /**
     * Layout size in dp; drawColors passes it plus 2 as the third argument to interpolateColors,
     * and it stays 0 when the layout value holds no digit.
     */
    private int fixedWidth, fixedHeight;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View sub = inflater.inflate(R.layout.widget_shadow_gradient, this);
        gradientContainer = (LinearLayout) sub.findViewById(R.id.gradientContainer);
        drawColors();
    }
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Skipped before onFinishInflate, when the container does not exist yet.
        if (gradientContainer != null)
            drawColors();
    }
    public EMShadowGradient(Context context) {
        super(context);
        init(null);
    }
    public EMShadowGradient(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }
    public EMShadowGradient(Context context, @Nullable AttributeSet attrs,
                       int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }
    private void init(AttributeSet attrs) {
        baseColor = ContextCompat.getColor(getContext(), R.color.colorDarkGray);
        if(attrs!=null){
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.EMShadowGradient, 0, 0);
            baseColor = a.getColor(R.styleable.EMShadowGradient_baseColor, baseColor);

            int directionIndex = a.getInt(R.styleable.EMShadowGradient_direction, 0);
            if (Direction.values().length > directionIndex)
                direction = Direction.values()[directionIndex];
            a.recycle();

            String height = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "layout_height");
            String width = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "layout_width");

            Pattern pattern;

            pattern = Pattern.compile("([0-9])");
            Matcher heightPattern = pattern.matcher(height != null ? height : "");
            Matcher widthPattern = pattern.matcher(width != null ? width : "");
            if (heightPattern.find()) {
                int heightRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "layout_height", 0);
                // A dimension resource is converted from pixels to dp, e.g. 48 px at density 2
                // gives 24; otherwise the raw text minus "dip" must parse as a number, so
                // "24.0dip" gives 24.
                fixedHeight = heightRes != 0 ? (int) (getResources().getDimension(heightRes) / getResources().getDisplayMetrics().density) : (int) Double.parseDouble(height.replace("dip", ""));
            }
            if (widthPattern.find()) {
                int widthRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "layout_width", 0);
                fixedWidth = widthRes != 0 ? (int) (getResources().getDimension(widthRes) / getResources().getDisplayMetrics().density) : (int) Double.parseDouble(width.replace("dip", ""));
            }
        }
    }
    public void drawColors(){
        int color = baseColor;

        List<Integer> colors = new ArrayList<>();
        int orientation =  LinearLayout.HORIZONTAL;
        // Top and bottom cases stack stripes vertically and size by height, while left and right
        // stay HORIZONTAL and size by width. The first color lands at the top or left. So topInset
        // runs from the darkened color down to baseColor, and bottomOutset runs from baseColor
        // down to changeAlpha(baseColor, 0f).
        switch (direction){
            case topInset:{
                colors = EMColorUtils.interpolateColors(EMColorUtils.darken(baseColor, 0.2f), baseColor, fixedHeight+2);
                orientation = LinearLayout.VERTICAL;
                break;
            }
            case topOutset:{
                colors = EMColorUtils.interpolateColors(EMColorUtils.changeAlpha(baseColor, 0f), baseColor, fixedHeight+2);
                orientation = LinearLayout.VERTICAL;
                break;
            }
            case leftInset:{
                colors = EMColorUtils.interpolateColors(EMColorUtils.darken(color,0.2f), baseColor, fixedWidth+2);
                break;
            }
            case leftOutset:{
                colors = EMColorUtils.interpolateColors(
                        EMColorUtils.changeAlpha(baseColor, 0f),
                        EMColorUtils.darken(color, 0.2f), fixedWidth+2);
                break;
            }
            case bottomInset:{
                colors = EMColorUtils.interpolateColors(baseColor, EMColorUtils.darken(baseColor, 0.2f), fixedHeight+2);
                orientation = LinearLayout.VERTICAL;
                break;
            }
            case bottomOutset:{
                colors = EMColorUtils.interpolateColors(
                        baseColor,
                        EMColorUtils.changeAlpha(baseColor, 0f), fixedHeight+2);
                orientation = LinearLayout.VERTICAL;
                break;
            }
            case rightInset:{
                colors = EMColorUtils.interpolateColors(baseColor, EMColorUtils.darken(color, 0.2f), fixedWidth+2);
                break;
            }
            case rightOutset:{
                colors = EMColorUtils.interpolateColors(color, EMColorUtils.changeAlpha(baseColor, 0f), fixedWidth+2);
            }

        }
        gradientContainer.setOrientation(orientation);
        // Clearing first stops repeated calls, such as from setVisibility, from stacking new
        // stripes after old ones.
        gradientContainer.removeAllViews();

        for (int pixelColor : colors){
            // true is passed for vertical stacks, giving stripes as wide as the parent and 1 dp
            // tall; false gives stripes as tall as the parent and 1 dp wide.
            gradientContainer.addView(createColorPalletView(pixelColor, orientation != LinearLayout.HORIZONTAL));
        }
    }


    private View createColorPalletView(Integer colorId, boolean ignorePadding) {
        return createColorPalletView(colorId, null, ignorePadding);
    }

    private View createColorPalletView(Integer colorId, Integer size, boolean ignorePadding) {
        View result = new View(getContext());

        // A null size means 1 dp, converted to pixels by EMDrawingUtils.dpToPx.
        size = size != null ? size : 1; // one dp

        if (ignorePadding)
            result.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, EMDrawingUtils.dpToPx(getContext(), size)));
        else
            result.setLayoutParams(new LinearLayout.LayoutParams(EMDrawingUtils.dpToPx(getContext(), size), LinearLayout.LayoutParams.MATCH_PARENT));

        result.setBackgroundColor(colorId);

        return result;
    }

    /**
     * Only stores the color; the stripes change on the next drawColors call.
     */
    public void setBaseColor(int baseColor) {
        this.baseColor = baseColor;
    }
}
