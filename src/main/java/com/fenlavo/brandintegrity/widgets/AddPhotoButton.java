/*
 * Compound view that, once its XML children are inflated, inflates widget_add_photo_button into
 * itself and binds it with ButterKnife; it adds no behavior of its own.
 */
package com.fenlavo.brandintegrity.widgets;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.brandintegrity.R;

public class AddPhotoButton extends LinearLayout {

    LayoutInflater mInflater;

    public AddPhotoButton(Context context) {
        super(context);
        // Each constructor keeps an inflater from the context for use in onFinishInflate.
        mInflater = LayoutInflater.from(context);
        init();
    }

    public AddPhotoButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public AddPhotoButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mInflater = LayoutInflater.from(context);
        init();
    }

    private void init() {
        // any logic for controls that needs to be initialized as soon as possible.
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // onFinishInflate runs after this view is inflated from XML; passing this as the root
        // attaches the layout's content as children of this LinearLayout.
        View v = mInflater.inflate(R.layout.widget_add_photo_button, this);
        ButterKnife.bind(this, v);
    }
}
