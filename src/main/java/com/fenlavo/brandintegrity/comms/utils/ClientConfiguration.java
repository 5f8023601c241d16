/*
 * Holds app-wide styling values as static colors and sizes, along with a lazily created singleton
 * whose get call replaces its stored context each time.
 */
package com.fenlavo.brandintegrity.comms.utils;

import android.content.Context;
import android.graphics.Color;

public class ClientConfiguration {
    private static final String TAG = ClientConfiguration.class.getSimpleName();
    private static ClientConfiguration instance = null;

    private Context context;

    public static ClientConfiguration get(Context context) {
        if (instance == null) {
            instance = new ClientConfiguration();
        }

        // Every get overwrites the context, so the instance keeps the context of the most recent
        // caller.
        instance.context = context;

        return instance;
    }

    /**
     * Parsed once when the class loads; the fields are public and not final, so any code can
     * change them at runtime.
     */
    public static int primaryColor = Color.parseColor("#E93D42");
    public static int textColor = Color.parseColor("#333333");
    public static int darkTextColor = Color.parseColor("#4A4A4A");
    public static int inverseTextColor = Color.parseColor("#FFFFFF");
    public static int secondaryColor = Color.parseColor("#F49821");
    public static int unselectedColor = Color.parseColor("#C6CACE");
    public static int secondaryTextColor = Color.parseColor("#9B9B9B");
    public static int viewBackgroundColor = Color.parseColor("#F9F9F9");
    /**
     * Color.parseColor reads the joined "#33ffffff" as ARGB, so this is white at alpha 0x33, about
     * 20% opacity.
     */
    public static int searchPlaceholderColor = Color.parseColor("#33" + "ffffff");
    public static int defaultPlaceholderColor = Color.parseColor("#C6CACE");
    public static Float tabBarFontSize = 10f;
    public static Float navigationTitleFontSize = 18f;
    public static Float cornerRadius = 8f;
}
