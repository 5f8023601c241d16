/*
 * Loads font files from the app's assets as Typefaces, chosen by family and style, and caches each
 * one in a static map so later requests reuse it. The setTypeface overloads resolve a family name
 * through getTypeface and apply it to a TextView with subpixel rendering. They skip this work in
 * the layout editor.
 */
package com.fenlavo.emoba.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class EMFontUtils {

	/**
	 * Keyed by family plus style suffix, for example "Roboto-Bold"; the file extension is not part
	 * of the key.
	 */
	private static final Map<String, Typeface> FONTS = new HashMap<String, Typeface>();
    public static String fontExt = null;
    public static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";
	
    /**
     * Create a {@link Typeface} from the assets folder.
     * Set fontExt to change the type.
     * @param context
     * @param font
     * @param style
     * @return Typeface
     */
	public static Typeface getTypeface(Context context, String font, int style) {
		font = font.intern();

        String s = null;

        // Maps the style to a file suffix, so family "Roboto" with BOLD loads
        // "fonts/Roboto-Bold.ttf"; an unknown style falls back to Regular.
        switch (style) {
            case Typeface.BOLD:
                s = font + "-Bold";
                break;
            case Typeface.ITALIC:
                s = font + "-Italic";
                break;
            case Typeface.BOLD_ITALIC:
                s = font + "-BoldItalic";
                break;
            case Typeface.NORMAL:
            default:
                s = font + "-Regular";
        }

		Typeface typeface = FONTS.get(s);


		// fontExt replaces the whole extension including the dot, for example ".otf". A font that
		// is already cached keeps its earlier file even if fontExt changes later.
		String ext = ".ttf";
        if (fontExt != null) {
            ext = fontExt;
        }
		
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + s + ext);
			FONTS.put(s, typeface);
		}
		return typeface;
	}
	
	/**
	 * A null name or edit mode leaves the view's current typeface in place.
	 */
	public static void setTypeface(TextView textView, String typeface) {
        if (typeface != null && !textView.isInEditMode()) {
			setTypeface(textView, getTypeface(textView.getContext(), typeface, Typeface.NORMAL));
		}
	}

    public static void setTypeface(TextView textView, String typeface, int style) {
        if (typeface != null && !textView.isInEditMode()) {
            setTypeface(textView, getTypeface(textView.getContext(), typeface, style));
        }
    }
	
	private static void setTypeface(TextView textView, Typeface font) {
		textView.setPaintFlags(textView.getPaintFlags()	| Paint.SUBPIXEL_TEXT_FLAG);
		textView.setTypeface(font);
	}

}
