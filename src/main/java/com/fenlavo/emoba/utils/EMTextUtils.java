/*
 * Text helpers that ellipsize a string to a width taken from the screen and format a number as US
 * dollars.
 */
package com.fenlavo.emoba.utils;

import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;

import java.text.NumberFormat;
import java.util.Locale;

public class EMTextUtils {

    public static String ellipsize(Context context, String string) {
        if (string == null) {
            return null;
        }

        TextPaint textPaint = new TextPaint();

        // A third of the display width in pixels goes through dpToPx: 1080 gives 360, which
        // becomes 720 at xdpi 320. Measuring uses the default TextPaint text size.
        int allowedWidth = EMDrawingUtils.dpToPx(context, (EMDrawingUtils.getDisplayMetrics(context).getWidth() / 3));

        return (String) TextUtils.ellipsize(string, textPaint, allowedWidth, TextUtils.TruncateAt.END);
    }

    /**
     * Uses a fixed US locale, so 1234.5 formats as "$1,234.50".
     */
    public static String getDollarAmount(double value) {
        NumberFormat formatter = NumberFormat.getCurrencyInstance(new Locale("en", "US"));

        return formatter.format(value);
    }

}
