/*
 * Button that applies a named font, taken either from the EMButton typeface XML attribute or from
 * setTypeface. The static init called by all three constructors reads the attribute. The
 * click-listener and compound-drawable overrides only pass through to the superclass.
 */
package com.fenlavo.emoba.widgets.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.utils.EMFontUtils;

public class EMButton extends AppCompatButton {

	public EMButton(Context context) {
		super(context);
		init(this, context, null, 0);
	}

	public EMButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(this, context, attrs, 0);
	}

	public EMButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(this, context, attrs, defStyle);
	}

	protected static void init(TextView v, Context context, AttributeSet attrs, int defStyle) {
		// Load attributes
		if (attrs != null) {
			final TypedArray a = context.obtainStyledAttributes(
					attrs, R.styleable.EMButton, defStyle, 0);

			String typefaceName = a.getString(R.styleable.EMButton_typeface);

			// Recycled after the typeface name has been copied out and before the font is set.
			a.recycle();

			EMFontUtils.setTypeface(v, typefaceName);
		}
	}

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		super.setOnClickListener(l);
	}

	public void setTypeface(String typefaceName) {
		EMFontUtils.setTypeface(this, typefaceName);
	}

	@Override
	public void setCompoundDrawablesWithIntrinsicBounds (int left, int top, int right, int bottom){
		super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
	}

}
