/*
 * Decides from an activity's default display whether the device counts as a tablet, and reports
 * whether it is in portrait orientation. deviceIsTablet turns the display's real pixel size into
 * inches using the horizontal and vertical dpi, then takes the diagonal.
 */
package com.fenlavo.emoba.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;

public class EMDeviceUtils {

    public static boolean deviceIsTablet(Activity activity){
        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        Point size = new Point();
        try {
            // getRealSize is looked up by reflection, and any failure to find or call it returns
            // false without measuring.
            Display.class.getMethod("getRealSize", Point.class).invoke(display, size);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return false;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return false;
        }
        int width = size.x;
        int height = size.y;

        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // Example: 1200x1920 pixels at 240 dpi on both axes gives 5 and 8 inches, so the diagonal
        // is sqrt(25+64), about 9.43.
        double x = Math.pow(width / dm.xdpi, 2);
        double y = Math.pow(height / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);// Find Screen diagonal length
        Log.d("debug", "Screen inches : " + screenInches);
        // The test is strictly greater than 7, so a diagonal of exactly 7.0 inches is not a
        // tablet.
        if (screenInches > 7) return true;
        else return false;
    }

    public static boolean isPortrait(Activity activity){
        return (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }
}
