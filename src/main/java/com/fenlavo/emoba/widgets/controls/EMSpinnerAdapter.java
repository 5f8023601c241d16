/*
 * ArrayAdapter for a spinner that applies one typeface to every row and can treat item 0 as a
 * placeholder. With a placeholder, the closed spinner shows an error icon while item 0 is selected
 * and a valid icon otherwise, the drop-down hides item 0, and isValid reports whether another item
 * was chosen. The selection it checks is recorded only by onItemSelected, so the adapter must also
 * be registered as the spinner's item-selected listener.
 */
package com.fenlavo.emoba.widgets.controls;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenlavo.emoba.R;

public class EMSpinnerAdapter extends ArrayAdapter implements AdapterView.OnItemSelectedListener {
    public Typeface typeface = null;     // TypeFace of all custom font spinner
    public boolean usePlaceholder = false;
    /**
     * -1 means no icon; any other value is treated as a drawable resource id.
     */
    public int errorIconId = -1;
    public int validIconId = -1;
    private int selectedItemIndex = 0;
    /**
     * Icon width and height in pixels, used for the bounds that setCompoundDrawables needs.
     */
    private int iconSize = 100;

    public EMSpinnerAdapter(Context context, int textViewResourceId, String[] objects, Typeface typeface, boolean usePlaceholder, int errorIconId, int validIconId) {
        super(context, textViewResourceId, objects);
        this.typeface = typeface;
        this.usePlaceholder = usePlaceholder;
        this.errorIconId = errorIconId;
        this.validIconId = validIconId;

    }

    public EMSpinnerAdapter(Context context, int textViewResourceId, String[] objects, Typeface typeface) {
        this(context, textViewResourceId, objects, typeface, false, -1, -1);
    }

    @Nullable
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        selectedItemIndex = position;
    }

    @Nullable
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Log.d("nothing selected", "nothing");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = super.getView(position, convertView, parent);
        // The row layout must contain a TextView with id dropdownTextView, or tv is null and the
        // next call throws.
        TextView tv = (TextView) v.findViewById(R.id.dropdownTextView);
        tv.setTypeface(typeface);


        if (usePlaceholder && position == 0) {
            // setting the icons for validation - if the user has not validated successfully
            if (errorIconId != -1) {
                Drawable errorIcon = ContextCompat.getDrawable(getContext(), errorIconId);
                errorIcon.setBounds(new Rect(0, 0, iconSize, iconSize));

                tv.setCompoundDrawables(null, null, errorIcon, null);
            }
        } else {
            if (validIconId != -1) {
                Drawable validIcon = ContextCompat.getDrawable(getContext(), validIconId);
                validIcon.setBounds(new Rect(0, 0, iconSize, iconSize));

                tv.setCompoundDrawables(null, null, validIcon, null);
            }
        }

        return v;

    }

    // Styles the drop-down items and hides the placeholder item
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // Passing null instead of convertView inflates each row afresh, so the zero-height, hidden
        // placeholder row is never reused for a visible item.
        TextView v = (TextView) super.getDropDownView(position, null, parent);
        v.setTypeface(typeface);

        if (usePlaceholder && position == 0) {
            v.setHeight(0);
            v.setVisibility(View.GONE);
        }

        // hide the scroll bar on the spinner dropdown list
        parent.setVerticalScrollBarEnabled(false);
        return v;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }


    public boolean isValid() {
        // Without a placeholder this always returns false; with one, any index other than 0
        // passes.
        if (this.usePlaceholder == true && selectedItemIndex != 0) {
            return true;
        }

        return false;
    }
}
