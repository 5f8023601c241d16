/*
 * Rejects any edit whose resulting text would not be a non-negative decimal within the given digit
 * counts before and after the point.
 */
package com.fenlavo.emoba.utils;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filter class used to filter an editext entries based on digits given
 * */
public class DecimalDigitsInputFilter implements InputFilter {
    Pattern pattern;

    public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
        // Example with (3, 2): 123.45, 0.5 and .5 pass, while 1234, 012 and 1.234 fail; the
        // integer part may start with 0 only when it is just 0.
        pattern = Pattern.compile(
                "(([1-9]{1}[0-9]{0," + (digitsBeforeZero - 1) + "})?||[0]{1})" +
                        "((\\.[0-9]{0," + digitsAfterZero + "})?)||(\\.)?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        // Builds the text as it would be after the edit, removing dstart..dend and inserting
        // source at dstart. Returning empty blocks the edit; null keeps source as typed.
        String filteredStringDest = dest.toString().substring(0, dstart) + dest.toString().substring(dend, dest.toString().length());
        String filteredStringSource = filteredStringDest.substring(0, dstart) + source.toString() + filteredStringDest.substring(dstart, filteredStringDest.length());
        Matcher matcher = pattern.matcher(filteredStringSource);

        if(!matcher.matches())
        {
            return "";
        }

        return null;
    }
}
