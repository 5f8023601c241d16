/*
 * Formats and parses dates through EMDateUtils with one pattern held in a static field shared by
 * all instances.
 */
package com.fenlavo.emoba.utils;

import java.util.Date;

public class EMDateFormatter {
    public static String format = "";
    public static EMDateFormatter instance;

    public static EMDateFormatter get(){
        if(instance == null){
            instance = new EMDateFormatter(format);
        }
        return instance;
    }

    /**
     * Overwrites the shared static format, so every instance, including the one from get, uses
     * whichever pattern was set last.
     */
    public EMDateFormatter(String format) {
        EMDateFormatter.format = format;
    }

    public String getString(Date date){
        return EMDateUtils.formattedStringFromDate(date, format);
    }

    public Date getDate(String dateString){
        return EMDateUtils.dateFromString(dateString, format);
    }
}
