/*
 * TextView whose typeface comes from the XML typeface attribute or the static override and is
 * applied together with android:textStyle through EMFontUtils.
 */
package com.fenlavo.emoba.widgets.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.utils.EMFontUtils;

/**
 * TextView that supports a custom typeface.
 */
public class EMTextView extends AppCompatTextView {

    /**
     * When non-null, replaces the XML typeface for every EMTextView inflated afterwards.
     */
    public static String typefaceOverride = null;

    public EMTextView(Context context) {
        super(context);
        init(this, context, null, 0);
    }

    public EMTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(this, context, attrs, 0);

    }

    public EMTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(this, context, attrs, defStyleAttr);
    }

    /**
     * The typeface is applied only when the view is inflated with attributes, so a view created in
     * code keeps the default font until setTypeface is called.
     */
    protected static void init(TextView obj, Context context, AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EMTextView, defStyle, 0);

            String typeface = a.getString(R.styleable.EMTextView_typeface);
            a.recycle();

            // Reads android:textStyle from the raw attributes, defaulting to NORMAL, so bold or
            // italic is kept when the typeface changes.
            int textStyle = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "textStyle", Typeface.NORMAL);
            String typefaceName = typefaceOverride != null ? typefaceOverride : typeface;

            EMFontUtils.setTypeface(obj, typefaceName, textStyle);
        }
    }

    public void setTypeface(String typefaceName) {
        EMFontUtils.setTypeface(this, typefaceName);
    }

}
