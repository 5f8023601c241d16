package com.fenlavo.emoba.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Filter class used to filter an editext entries based on a number of decimal places given.
 * */
public class DecimalPlacesInputFilter implements InputFilter {
    int maxDecimalPlaces = 2;

    public DecimalPlacesInputFilter(int maxDecimalPlaces) {
        this.maxDecimalPlaces = maxDecimalPlaces;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Checks the text that would result from the edit.
        String newVal = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (newVal.contains(".")) {

            int i = newVal.indexOf(".");
            String ret = newVal.substring(i + 1);

            if (ret.length() > maxDecimalPlaces) {
                return "";
            }
        }
        return null;
    }

}
