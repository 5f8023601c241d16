/*
 * Converts an ARGB colour to CIE LCh (lightness, chroma, hue in degrees) and back. The path runs
 * through linear sRGB, XYZ scaled by the D65 white point, and Lab. Alpha is carried over unchanged
 * and reapplied by getColor.
 */
package com.fenlavo.emoba.utils;

import android.graphics.Color;

public class EMChromaColor {
    public Float l = 0F, c = 0F, h = 0F;
    public Integer alpha = 255;
    private final Float radToDeg = 57.295776F;
    private final Float degToRad = 0.017453292F;
    private final EMLabConstants labConstants = new EMLabConstants();

    /**
     * Example: opaque white gives l near 100 and c near 0; for greys like this h carries no useful
     * hue.
     */
    public EMChromaColor(int color) {
        Integer r = Color.red(color);
        Integer g = Color.green(color);
        Integer b = Color.blue(color);
        this.alpha = Color.alpha(color);

        // 0x00...0xFF --> 0...1
        Float rf = (float)r / 255.0F;
        Float gf = (float)g / 255.0F;
        Float bf = (float)b / 255.0F;

        Float rl = rgbXYZValue(rf);
        Float gl = rgbXYZValue(gf);
        Float bl = rgbXYZValue(bf);

        Float x = (0.4124564F * rl + 0.3575761F * gl + 0.1804375F * bl) / labConstants.Xn;
        Float y = (0.2126729F * rl + 0.7151522F * gl + 0.072175F * bl) / labConstants.Yn;
        Float z = (0.0193339F * rl + 0.119192F * gl + 0.9503041F * bl) / labConstants.Zn;

        x = xyzLabValue(x);
        y = xyzLabValue(y);
        z = xyzLabValue(z);

        Float l = 116F * y - 16F;
        Float a = 500F * (x - y);
        Float bs = 200F * (y - z);

        this.l = l;
        this.c = (float)Math.sqrt(a * a + bs * bs);
        // The scaled atan2 lies in -180..180 degrees; adding 360 and taking the remainder moves it
        // into 0..360, so -90 becomes 270.
        this.h = (float)(Math.atan2(bs, a) * radToDeg + 360.0) % 360F;
    }

    /**
     * alpha keeps its default of 255 here; set the public alpha field afterwards for other
     * opacity.
     */
    public EMChromaColor(Float l, Float c, Float h) {
        this.l = l;
        this.c = c;
        this.h = h;
    }

    /**
     * Inverse of the int constructor: hue back to radians, LCh to Lab, Lab to XYZ, XYZ to linear
     * RGB, then gamma-encoded to 0..255.
     */
    public int getColor() {
        Float l = this.l;
        Float c = this.c;
        Float h = this.h;

        h *= degToRad;

        Float a = c * (float)Math.cos(h);
        Float b = c * (float)Math.sin(h);

        Float y = (l + 16F) / 116F;
        Float x = y + a / 500F;
        Float z = y - b / 200F;

        y = labConstants.Yn * labXYZValue(y);
        x = labConstants.Xn * labXYZValue(x);
        z = labConstants.Zn * labXYZValue(z);

        Float rl =  3.2404542f * x - 1.5371385f * y - 0.4985314f * z;
        Float gl = -0.9692660f * x + 1.8760108f * y + 0.0415560f * z;
        Float bl =  0.0556434f * x - 0.2040259f * y + 1.0572252f * z;

        Float r = xyzRGBValue(rl);
        Float g = xyzRGBValue(gl);
        Float bv = xyzRGBValue(bl);

        // Clip
        r = clipRGB(r);
        g = clipRGB(g);
        bv = clipRGB(bv);

        // intValue truncates, so 254.9 becomes 254.
        int ri = r.intValue();
        int gi = g.intValue();
        int bi = bv.intValue();
        return Color.argb(this.alpha, ri, gi, bi);
    }

    /**
     * LCh values outside the sRGB gamut can map to channels below 0 or above 255.
     */
    private Float clipRGB(Float value) {
        if (value < 0.0F) {
            return 0.0F;
        } else if (value > 255.0F) {
            return 255.0F;
        }
        return value;
    }

    /**
     * Undoes sRGB gamma on a 0..1 channel: a straight line near black, a 2.4 power curve above.
     */
    private Float rgbXYZValue(Float t) {
        if (t <= 0.04045f) {
            return t / 12.92F;
        }
        return (float) Math.pow((t + 0.055F) / 1.055F, 2.4F);
    }

    private Float xyzRGBValue(Float t) {
        if (t <= 0.00304f) {
            return (float) (255.0 * (12.92F * t));
        }
        return (float) (255.0 * (1.055F * Math.pow(t, 1.0F / 2.4F) - 0.055F));
    }

    /**
     * Cube root above t3 and a linear segment at or below it; labXYZValue is its inverse,
     * switching at t1.
     */
    private Float xyzLabValue(Float t) {
        if (t > labConstants.t3) {
            return (float) Math.pow(t, 1F / 3F);
        }
        return t / labConstants.t2 + labConstants.t0;
    }

    private Float labXYZValue(Float t) {
        if (t > labConstants.t1) {
            return t * t * t;
        }
        return labConstants.t2 * (t - labConstants.t0);
    }

    class EMLabConstants{
        Float Kn = 18F;
        // Illuminant = D65
        Float Xn = 0.95047F;
        Float Yn = 1.0F;
        Float Zn = 1.08883F;
        Float t0 = 0.13793103F;  // 4 / 29
        Float t1 = 0.20689656F;  // 6 / 29
        Float t2 = 0.12841855F;  // 3 * t1 * t1
        Float t3 = 0.008856452F;  // t1 * t1 * t1
    }
}
