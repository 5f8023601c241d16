/*
 * Static helpers that parse server timestamp strings into Dates and turn Dates into display text,
 * delegating the work to EMDateUtils; the formats and time zone are public, mutable statics.
 */
package com.fenlavo.brandintegrity.comms;

import com.fenlavo.emoba.utils.EMDateUtils;

import java.util.Date;
import java.util.TimeZone;

/**
 * Date parsing and display helpers.
 */
public class BIDateUtils {
    public static String cellDisplayDateFormat = "MMM dd, yyyy 'at' hh:mm a";
    public static String dateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    public static TimeZone savedTimeZone = TimeZone.getTimeZone("EST");

    public static Date dateFromString(String string) {
        Date date = null;
        if(string != null && !string.equals("")){
            // Cuts at the first dot, dropping fractional seconds and the trailing Z, then re-adds
            // Z to match the pattern; null or empty input returns null.
            String unixString = string.split("\\.")[0] + "Z";
            date = EMDateUtils.dateFromString(unixString, "yyyy-MM-dd'T'HH:mm:ss'Z'", true);
        }
        return date;
    }

    public static String getCellDateString(Date date){
        return EMDateUtils.daysSinceDate(date);
    }
}
