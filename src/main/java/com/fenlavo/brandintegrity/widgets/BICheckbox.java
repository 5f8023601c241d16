/*
 * Draws a checkbox as a LinearLayout whose container background layer is tinted light gray when
 * unchecked and with the primary button color when checked. A white check image is shown only when
 * checked. The checked field holds the state: setChecked stores it and repaints, and isChecked
 * reads it. Views are inflated and bound in onFinishInflate, so setChecked must not be called
 * before that, because the bound fields are still null until then.
 */
package com.fenlavo.brandintegrity.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.brandintegrity.R;
import com.fenlavo.emoba.utils.EMDrawingUtils;

/**
 * Custom toggle-able Checkbox.
 */

public class BICheckbox extends LinearLayout {

    /**
     * Starts false, which matches the unchecked look that onFinishInflate sets up.
     */
    private boolean checked = false;

    @BindView(R.id.ivCheckbox)
    ImageView ivCheckbox;
    @BindView(R.id.checkboxContainer)
    LinearLayout checkboxContainer;

    public BICheckbox(Context context) {
        super(context);
        init();
    }

    public BICheckbox(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BICheckbox(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // any logic for controls that needs to be initialized as soon as possible.
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View v = LayoutInflater.from(getContext()).inflate(R.layout.widget_checkbox, this);
        ButterKnife.bind(this, v);

        // INVISIBLE keeps the check image's space so the box does not change size when toggled;
        // SRC_ATOP tints only its drawn pixels white.
        ivCheckbox.setVisibility(View.INVISIBLE);
        ivCheckbox.setColorFilter(getContext().getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        // The layer tint is skipped in the layout editor, which then shows the background drawable
        // untinted.
        if (!isInEditMode()){
            EMDrawingUtils.setDrawableLayerColor(checkboxContainer.getBackground(), R.id.background, getContext().getResources().getColor(R.color.colorLightGray));
        }
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        setCheckedUI(checked);
    }

    /**
     * Recolors the layer with id background inside the container's background drawable; this class
     * sets no click listener, so toggling on tap is left to the caller.
     */
    private void setCheckedUI(boolean checked) {
        if (checked) {
            EMDrawingUtils.setDrawableLayerColor(checkboxContainer.getBackground(), R.id.background, getContext().getResources().getColor(R.color.primary_button_color));
            ivCheckbox.setVisibility(View.VISIBLE);
        } else {
            EMDrawingUtils.setDrawableLayerColor(checkboxContainer.getBackground(), R.id.background, getContext().getResources().getColor(R.color.colorLightGray));
            ivCheckbox.setVisibility(View.INVISIBLE);
        }
    }
}
