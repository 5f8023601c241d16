/*
 * Adjusts ARGB colours by scaling channels or changing alpha, or blends between two colours. The
 * blend goes through EMChromaColor's LCh form, so lightness, chroma and hue change in even steps.
 */
package com.fenlavo.emoba.utils;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class EMColorUtils {

    /**
     * Multiplies red, green and blue each by 1 + fraction, capped at 255, keeping alpha: 100 with
     * 0.5 becomes 150, 200 becomes 255, and 0 stays 0, so black never lightens.
     */
    public static int lighten(int originalColor, double fraction) {
        int red = Color.red(originalColor);
        int green = Color.green(originalColor);
        int blue = Color.blue(originalColor);

        red = lightenColor(red, fraction);
        green = lightenColor(green, fraction);
        blue = lightenColor(blue, fraction);

        return Color.argb(Color.alpha(originalColor), red, green, blue);
    }

    /**
     * Multiplies each channel by 1 - fraction, floored at 0; a fraction of 1 gives black with the
     * original alpha.
     */
    public static int darken(int originalColor, double fraction) {
        int red = Color.red(originalColor);
        int green = Color.green(originalColor);
        int blue = Color.blue(originalColor);

        red = darkenColor(red, fraction);
        green = darkenColor(green, fraction);
        blue = darkenColor(blue, fraction);

        return Color.argb(Color.alpha(originalColor), red, green, blue);
    }

    private static int darkenColor(int color, double fraction) {
        return (int) Math.max(color - (color * fraction), 0);
    }

    private static int lightenColor(int color, double fraction) {
        return (int) Math.min(color + (color * fraction), 255);
    }

    /**
     * Includes the alpha byte and drops leading zeros: 0xFF00FF00 gives ff00ff00, while 0x000000FF
     * with zero alpha gives ff.
     */
    public static String hexFromIntColor(int color){
        return Integer.toHexString(color);
    }

    /**
     * alpha is a 0..1 fraction, scaled and truncated, so 0.5 gives 127.
     */
    public static int changeAlpha(int origColor, float alpha) {
        int red = Color.red(origColor);
        int green = Color.green(origColor);
        int blue = Color.blue(origColor);

        return Color.argb((int) (alpha * 255), red, green, blue);
    }

    // Interpolates between two colors in LCh space
    public static List<Integer> interpolateColors(int color1, int color2, Integer steps) {
        // Returns steps colours with LCh components and alpha spaced linearly, the first and last
        // matching the inputs up to round-trip rounding; steps of 0 or less gives an empty list.
        List<Integer> colors = new ArrayList<>();

        EMChromaColor c1 = new EMChromaColor(color1);
        EMChromaColor c2 = new EMChromaColor(color2);

        Float h1 = c1.h;
        Float c1c = c1.c;
        Float l1 = c1.l;
        Integer a1 = c1.alpha;
        Float h2 = c2.h;
        Float c2c = c2.c;
        Float l2 = c2.l;
        Integer a2 = c2.alpha;

        for (int i = 0; i < steps; i++) {
            Float hi = 0F, ci = 0F, li = 0F;

            // If shortest hue is more than 180 degrees then reverse direction
            if (h2 > h1 && h2 - h1 > 180) {
                hi = h2 - (h1 + 360);
            } else if (h2 < h1 && h1 - h2 > 180) {
                hi = (h2 + 360) - h1;
            } else {
                hi = h2 - h1;
            }

            // Example: h1 350 and h2 10 differ by 340, so hi becomes 20 and hues run from 350 to
            // 370; getColor goes through cos and sin, so 370 acts as 10.
            hi = h1 + (i / (float) (steps - 1)) * hi;
            ci = c1c + (i / (float)(steps - 1)) * (c2c - c1c);
            li = l1 + (i / (float)(steps - 1)) * (l2 - l1);
            Float ai = a1 + (i / (float)(steps - 1)) * (a2 - a1);

            EMChromaColor newColor = new EMChromaColor(li, ci, hi);
            newColor.alpha = ai.intValue();
            colors.add(newColor.getColor());
        }
        return colors;
    }
}
