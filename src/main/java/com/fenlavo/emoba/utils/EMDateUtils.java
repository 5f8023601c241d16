package com.fenlavo.emoba.utils;

import android.util.Log;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.fenlavo.emoba.widgets.hourminutepicker.HourMinute;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * This class contains useful methods for manipulation of Date objects
 */
public class EMDateUtils {
    /**
     * Log tag for this class, taken from its simple name.
     */
    public static final String TAG = EMDateUtils.class.getSimpleName();

    /**
     * Each constant carries a lowercase text form in description, such as "week" or "day".
     */
    public enum DateRange {
        Week("week"),
        Day("day");

        public String description;

        DateRange(String desc) {
            description = desc;
        }
    }

    /**
     * Returns an array of available time zone ID's and their display names
     * @return String[] of timezones
     */
    public static String[] getTimeZonesList() {
        ArrayList<String> list = new ArrayList<>();
        String[] tzs = TimeZone.getAvailableIDs();
        // Keeps the order of TimeZone.getAvailableIDs() and maps each ID to "ID - display name",
        // with the long name in the default locale.
        for (String id : tzs) list.add(getStringForTimeZone(TimeZone.getTimeZone(id)));
        return list.toArray(new String[list.size()]);
    }

    /**
     * Counts minutes between the date and 1 January 2016 00:00:00 in the default time zone. The
     * result is absolute, so dates before that point also give positive values. For example, 2
     * January 2016 00:00 gives 1440.
     */
    public static long getIndexFromEpoch(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 2016);
        cal.set(Calendar.MONTH, 0);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date ds = cal.getTime();
        return getMinutesSinceDate(date, ds);
    }

    public static long getMinutesSinceDate(Date currentDate, Date olderDate) {
        // Integer division truncates toward zero before the absolute value is taken, so 90 seconds
        // in either direction gives 1.
        return Math.abs((currentDate.getTime() - olderDate.getTime()) / 1000 / 60);
    }

    /**
     * Returns a timezone as a formatted string
     * @param tz    TimeZone object - see TimeZone.getTimeZone("NZST")
     * @return      A formatted string of the form "ID - display name"
     */
    private static String getStringForTimeZone(TimeZone tz) {
        String displayName = tz.getDisplayName();
        String tz_id = tz.getID();

        if (tz_id != null) tz_id = tz_id + " - ";
        else tz_id = "";

        return tz_id + displayName;
    }

    /**
     * Converts a Date to a String of the following format "yyyy-MM-dd'T'HH:mm:ss" eg "2015-01-01T08:00:22"
     * @param date  A date object
     * @return      A formatted string eg "2015-01-01T08:00:22"
     */
    public static String formattedStringFromDate(Date date) {
        // "HH" is the 24-hour clock, so 08:00 and 20:00 print as "08" and "20".
        return formattedStringFromDate(date, "yyyy-MM-dd'T'HH:mm:ss");
    }

    /**
     * Converts a Date to a String
     * @param date      A date object
     * @param format    date format eg "yyyy-MM-dd'T'hh:mm:ss"
     * @return String
     */
    public static String formattedStringFromDate(Date date, String format) {
        return formattedStringFromDate(date, format, false);
    }
    /**
     * "DDD" pads the day of the year to three digits, so 1 February 2016 gives "2016-032".
     */
    public static String getYearDayOfYear(Date d){
        return formattedStringFromDate(d, "yyyy-DDD", false);
    }
    /**
     * The input is always read as "yyyy-DDD" in the default zone; utc affects only the output. A
     * null or empty dateStr, or one no format can parse, gives null.
     */
    public static String timestampFromYearDayOfYear(String dateStr, String format, boolean utc){
        Date date = dateFromString(dateStr, "yyyy-DDD", false, false);
        return formattedStringFromDate(date, format, utc);
    }

    /**
     * Both calendars use the default locale, so week boundaries follow that locale's first day of
     * the week.
     */
    public static boolean isDateInWeek(Date dateToCheck, Date referenceDate) {
        Calendar refCal = Calendar.getInstance();
        refCal.setTime(referenceDate);
        refCal.add(Calendar.DATE, -((refCal.get(Calendar.DAY_OF_WEEK) - refCal.getFirstDayOfWeek() + 7) % 7));
        int refWeek = refCal.get(Calendar.DAY_OF_YEAR);
        int refYear = refCal.get(Calendar.YEAR);

        Calendar dateCal = Calendar.getInstance();
        dateCal.setTime(dateToCheck);
        dateCal.add(Calendar.DATE, -((dateCal.get(Calendar.DAY_OF_WEEK) - dateCal.getFirstDayOfWeek() + 7) % 7));
        int week = dateCal.get(Calendar.DAY_OF_YEAR);
        int year = dateCal.get(Calendar.YEAR);

        if (refWeek == week && refYear == year) return true;
        return false;
    }
    public static boolean isDateInCurrentWeek(Date date) {
        return isDateInWeek(date, new Date());
    }

    public static boolean isDateInLastWeek(Date date) {
        // "Last week" means the calendar week that contains the moment exactly seven days before
        // now.
        return isDateInWeek(date, EMDateUtils.dateBySubtractingDays(new Date(), 7));
    }

    public static Date getDateFromDatePicker(DatePicker datePicker){
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year =  datePicker.getYear();
        Calendar calendar = Calendar.getInstance();
        // DatePicker months are zero-based like Calendar's. Hour, minute, second and millisecond
        // keep the current time's values.
        calendar.set(year, month, day);
        return calendar.getTime();
    }

    /**
     * A null date means today. Seconds and milliseconds stay as they were on the date, or on now.
     */
    public static Date getDateFromTimePicker(Date date, TimePicker timePicker){
        int hour = timePicker.getCurrentHour();
        int mins = timePicker.getCurrentMinute();
        Calendar calendar = Calendar.getInstance();
        if (date != null) calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, mins);
        return calendar.getTime();
    }
    public static Date getDateFromTimePicker(TimePicker timePicker){
        return getDateFromTimePicker(null, timePicker);
    }

    /**
     * Converts a Date to a String
     * @param date      A date object
     * @param format    date format eg "yyyy-MM-dd'T'hh:mm:ss"
     * @param utcFormat boolean - either UTC or local time zone
     * @return String
     */
    public static String formattedStringFromDate(Date date, String format, boolean utcFormat) {
        if (date == null) return null;
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
        // pattern is read in the default locale.
        SimpleDateFormat dateFormatter = new SimpleDateFormat(format);
        if (utcFormat) dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        else dateFormatter.setTimeZone(TimeZone.getDefault());

        String strDate = dateFormatter.format(date);

        // Adds an extra ":" to format 2015-11-16T01:25:43+0000 if required
        if (format.contains("Z") && !format.contains(".") && strDate.contains("0000")) {
            strDate = strDate.substring(0,strDate.length() - 2) + ":" + strDate.substring(strDate.length() - 3 + 1);
        }
        return strDate;
    }

    /**
     * Takes a date and converts it to a user friendly string based on the relative difference
     * between todays current date and the given date
     * "Today at " - if the given date is today
     * "Yesterday at " - if the given date is one day in the past
     * "Tomorrow at " - if the given date is one day in the future
     * "X days ago at " - if the given date in more than 1 day in the past
     * "In X days at " - if the given date in more than 1 day in the future
     * eg "In 37 days at 8:22 AM"
     * @param date  a Date
     * @return userStr  a String
     */
    public static String daysSinceDate(Date date) {

        SimpleDateFormat formatter = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
        String timeStr = formatter.format(date);

        Date now = new Date();
        // Both dates are cut to local midnight first, so the count is in calendar days. Rounding
        // absorbs days of 23 or 25 hours across daylight-saving changes.
        long days_difference_long = Math.round((getDateNoTime(now).getTime() - getDateNoTime(date).getTime()) / (1000.0*60*60*24));
        int days_difference = (int) days_difference_long;

        String userStr = "";
        if (days_difference == 0) userStr = "Today at ";
        // This chain is separate from the check above, but none of its branches matches 0, so
        // "Today at " is kept.
        if (days_difference == 1) userStr = "Yesterday at ";
        else if (days_difference ==-1) userStr = "Tomorrow at ";
        else if (days_difference > 1) userStr = days_difference + " days ago at ";
        else if (days_difference < 0) userStr = "In " + (-days_difference) + " days at ";

        return userStr+timeStr;
    }

    /**
     * Holds the first and last day of a week. Both keep the time of day of the date they were
     * built from.
     */
    public static class DateRangeForWeek {

        public Date startDate, endDate;

        public DateRangeForWeek(Date start, Date end) {
            startDate = start;
            endDate = end;
        }

        public ArrayList<Date> getDates() {
            ArrayList<Date> dates = new ArrayList<>();
            dates.add(startDate); // add start date in week
            // Adds the five days between start and end, which gives seven entries in total when
            // endDate is startDate plus six days.
            for (int i = 1; i <= 5; i++) {
                Date d = dateByAddingDays(startDate,i);
                dates.add(d);
            }
            dates.add(endDate); // add end date in week
            return dates;
        }

        public String getDisplayText() {
            String displayText = EMDateUtils.getDateMonthDayFormatShort(startDate) + " - " + EMDateUtils.getDateMonthDayFormatShort(endDate);
            return displayText;
        }
    }

    /**
     * Returns a DateRangeForWeek object from a Date containing the start and end date of the week
     *
     * @param date  Date object
     * @return DateRangeWeek object with the dates containing beginning and end of week
     */
    public static DateRangeForWeek getWeekRange(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_WEEK);

        Date firstDate = date, lastDate = date;

        DateRangeForWeek dateRangeForWeek = new DateRangeForWeek(firstDate, lastDate);

        switch (day) {
            case Calendar.SUNDAY:
                firstDate = date; // begining of week
                lastDate = dateByAddingDays(firstDate, 6);
                dateRangeForWeek = new DateRangeForWeek(firstDate, lastDate);
                break;
            case Calendar.MONDAY:
                // calculate sunday's date - begining of week
                firstDate = dateBySubtractingDays(date, 1);

                // calculate satardays,s date - end of week
                lastDate = dateByAddingDays(date, 5);
                dateRangeForWeek = new DateRangeForWeek(firstDate, lastDate);
                break;
            case Calendar.TUESDAY:
                // calculate sunday's date - begining of week
                firstDate = dateBySubtractingDays(date, 2);

                // calculate saturdays,s date - end of week
                lastDate = dateByAddingDays(date, 4);
                dateRangeForWeek = new DateRangeForWeek(firstDate, lastDate);
                break;
            case Calendar.WEDNESDAY:
                // calculate sunday's date - begining of week
                firstDate = dateBySubtractingDays(date, 3);

                // calculate saturdays,s date - end of week
                lastDate = dateByAddingDays(date, 3);
                dateRangeForWeek = new DateRangeForWeek(firstDate, lastDate);
                break;
            case Calendar.THURSDAY:
                // calculate sunday's date - begining of week
                firstDate = dateBySubtractingDays(date, 4);

                // calculate saturdays,s date - end of week
                lastDate = dateByAddingDays(date, 2);
                dateRangeForWeek = new DateRangeForWeek(firstDate, lastDate);
                break;
            case Calendar.FRIDAY:
                // calculate sunday's date - begining of week
                firstDate = dateBySubtractingDays(date, 5);

                // calculate saturdays,s date - end of week
                lastDate = dateByAddingDays(date, 1);
                dateRangeForWeek = new DateRangeForWeek(firstDate, lastDate);
                break;
            case Calendar.SATURDAY:
                // calculate sunday's date - begining of week
                firstDate = dateBySubtractingDays(date, 6);
                lastDate = date; // end of week
                dateRangeForWeek = new DateRangeForWeek(firstDate, lastDate);
                break;
            default:
                break;
        }
        return dateRangeForWeek;
    }


    /**
     * Returns date as a string in the format "MMMM dd"
     * @param date  Date
     * @return  date String
     */
    public static String getDateMonthDayFormat(Date date){
        return formattedStringFromDate(date, "MMMM dd");
    }

    /**
     * Returns date as a short string in the format "MMM dd"
     * @param date  Date
     * @return  date String
     */
    public static String getDateMonthDayFormatShort(Date date) {
        // On the current day the text "Today" takes the place of the date.
        if(isToday(date)) return "Today";
        else return formattedStringFromDate(date, "MMM dd");
    }

    /**
     * Checks if given date is todays date
     * @param date  Date
     * @return boolean
     */
    private static boolean isToday(Date date){
        // Today's year and day are read before setTime reuses the same calendar. Reordering these
        // lines would compare the date with itself.
        Calendar today = Calendar.getInstance();
        int currentYear = today.get(Calendar.YEAR);
        int currentDay = today.get(Calendar.DAY_OF_YEAR);
        today.setTime(date);
        int year = today.get(Calendar.YEAR);
        int day =  today.get(Calendar.DAY_OF_YEAR);

        if( currentDay == day && year == currentYear) return true;
        else return false;
    }

    /**
     * Converts a date to a string in the format "MM-dd-yyyy"
     * @param date  Date
     * @return a String
     */
    public static String getISODate(Date date){
        // The pattern is month first. For example, 5 March 2016 gives "03-05-2016".
        return formattedStringFromDate(date, "MM-dd-yyyy");
    }

    /**
     * Returns a date by adding one day to a given date and converts the result to a string in the format "MM-dd-yyyy"
     * @param date  Date
     * @return a String
     */
    public static String getIOSDateAddDay(Date date){
        return getISODate(dateByAddingDays(date, 1));
    }

    /**
     * Returns a date by subtracting one day to a given date and converts the result to a string in the format "MM-dd-yyyy"
     * @param date  Date
     * @return a String
     */
    public static String getIOSDateSubtractDay(Date date){
        return getISODate(dateBySubtractingDays(date, 1));
    }

    /**
     * Returns the time difference between two dates in the following format "0hrs 50mins"
     * @param startDate Date
     * @param endDate Date
     * @return a String
     */
    public static String getTimeDifference(Date startDate, Date endDate){
        // For example, 50 minutes gives "0hrs 50mins" and 1 minute gives "1min". A negative span
        // gives negative parts.
        long diff = endDate.getTime() - startDate.getTime();

        long seconds = diff / 1000 % 60;
        long minutes = diff / (60 * 1000) % 60;
        long hours = diff / (60 * 60 * 1000);
        return hours + "hrs " + minutes + "min" + (minutes>1? "s":"");
    }

    /**
     * Returns the time difference between two dates in minutes
     * @param startDate Date
     * @param endDate Date
     * @return the difference in minutes
     */
    public static double getTimeDifferenceInMins(Date startDate, Date endDate){
        // Whole minutes only: 90 seconds gives 1.0. The result is negative when endDate is
        // earlier.
        long diff = endDate.getTime() - startDate.getTime();

        long seconds = diff / 1000 % 60;
        long minutes = diff / (60 * 1000) % 60;
        long hours = diff / (60 * 60 * 1000);
        return (minutes + (hours*60));
    }

    /**
     * Returns the time difference between two dates in in seconds
     * @param startDate Date
     * @param endDate Date
     * @return the difference in seconds
     */
    public static double getTimeDifferenceInSeconds(Date startDate, Date endDate){
        // Whole seconds only; the milliseconds are dropped.
        long diff = endDate.getTime() - startDate.getTime();

        long seconds = diff / 1000 % 60;
        long minutes = diff / (60 * 1000) % 60;
        long hours = diff / (60 * 60 * 1000);
        return (seconds + (minutes*60) + (hours*60*60));
    }


    public static String durationTextFromMinutes(Double minutes){
        // Minutes are not zero-padded: 125.0 gives "2:5". A null argument throws
        // NullPointerException.
        return ""+ (minutes.intValue() / 60) + ":" + ((int) (minutes % 60));
    }

    public static String hourMinTextFromMinutes(double minutes){
        return timeDifferenceFromMinutes(minutes);
    }

    public static String timeDifferenceFromMinutes(Double minutes){
        // Hours come from integer division. For example, 125 gives "2 hrs 5 min" and 45.7 gives
        // "45 min".
        double hours = minutes.intValue() / 60;
        double  mins = (minutes % 60);
        if(hours > 0) return (int)hours + " hrs " + (int)mins + " min";
        return minutes.intValue() + " min";
    }

    public static long getTimeDifferenceMins(Date startDate, Date endDate){
        long diff = endDate.getTime() - startDate.getTime();
        // TimeUnit conversion truncates toward zero, so -90 seconds gives -1.
        return TimeUnit.MILLISECONDS.toMinutes(diff);
    }

    public static long getTimeDifferenceSeconds(Date startDate, Date endDate){
        long diff = endDate.getTime() - startDate.getTime();
        return TimeUnit.MILLISECONDS.toSeconds(diff);
    }

    public static String getDayOfWeek(Date dt) {
        return getDayOfWeek(dt, false, false);
    }

    public static String getDayOfWeek(Date dt, boolean fullName, boolean upperCase){
        Calendar today = Calendar.getInstance();
        int todayDay = today.get(Calendar.DAY_OF_WEEK);
        Calendar cal = Calendar.getInstance();
        cal.setTime(dt);
        int day = cal.get(Calendar.DAY_OF_WEEK);
        String dayStr = "";
        // Only a date on the current day returns "Today".
        if(isToday(dt)) return "Today";

        switch(day){
            // fullName wins over upperCase. The short mixed-case forms differ in length, as in
            // "Tues" and "Thurs".
            case Calendar.SUNDAY:
                if(fullName) dayStr = "Sunday";
                else if(upperCase) dayStr = "SUN";
                else dayStr = "Sun";
                break;
            case Calendar.MONDAY:
                if(fullName) dayStr = "Monday";
                else if(upperCase) dayStr = "MON";
                else dayStr = "Mon";
                break;
            case Calendar.TUESDAY:
                if(fullName) dayStr = "Tuesday";
                else if(upperCase) dayStr = "TUE";
                else dayStr = "Tues";
                break;
            case Calendar.WEDNESDAY:
                if(fullName) dayStr = "Wednesday";
                else if(upperCase) dayStr = "WED";
                else dayStr = "Wed";
                break;
            case Calendar.THURSDAY:
                if(fullName) dayStr = "Thursday";
                else if(upperCase) dayStr = "THU";
                else dayStr = "Thurs";
                break;
            case Calendar.FRIDAY:
                if(fullName) dayStr = "Friday";
                else if(upperCase) dayStr = "FRI";
                else dayStr = "Fri";
                break;
            case Calendar.SATURDAY:
                if(fullName) dayStr = "Saturday";
                else if(upperCase) dayStr = "SAT";
                else dayStr = "Sat";
                break;
            default:
                break;
        }
        return dayStr;
    }

    public static Date dateByAddingTime(int minutes, int seconds) {
        Calendar calendar = Calendar.getInstance();
        long currentTime = calendar.getTimeInMillis();
        // The seconds are multiplied as an int, so the product overflows above about 2,147,483
        // seconds. The minutes are widened by the 60000L literal.
        long startTime = currentTime + (minutes * 60000L) + (seconds * 1000);
        return new Date(startTime);
    }

    public static Date dateByAddingHours(Date dateOld, int hours)
    {
        Calendar cal = Calendar.getInstance(); // creates calendar
        cal.setTime(dateOld); // sets calendar time/date
        cal.add(Calendar.HOUR_OF_DAY, hours); // adds the hours
        return cal.getTime(); // returns new date object with the hours added
    }
    
    /**
     * Subtracts a given number of days from the given date
     * @param date a date
     * @param numberOfDays number of days to subtract
     * @return a new Date object with the result with the time set to the same as the initial date
     */
    public static Date dateBySubtractingDays(Date date, int numberOfDays) {
        return EMDateUtils.dateByAddOrSubDays(date, -(numberOfDays));
    }

    /**
     * Adds a given number of days to the given date
     * @param date a date
     * @param numberOfDays number of days to add
     * @return a new Date object with the result with the time set to the same as the initial date
     */
    public static Date dateByAddingDays(Date date, int numberOfDays) {
        return EMDateUtils.dateByAddOrSubDays(date, numberOfDays);
    }

    /**
     * This method updates the date of the given Date object with the given integer
     * @param initialDate -- the given date
     * @param addDays -- negative or positive integer
     * @return a new Date object with the days added
     */
    public static Date dateByAddOrSubDays(Date initialDate, int addDays) {
        Calendar cal = Calendar.getInstance(); // creates calendar
        cal.setTime(initialDate); // sets calendar time/date
        // Adding DATE keeps the wall-clock time, so across a daylight-saving change a "day" can be
        // 23 or 25 hours long.
        cal.add(Calendar.DATE, addDays); // adds the days
        return cal.getTime(); // returns new date object with the days added
    }

    /**
     * Converts a Calendar object to a Date object
     *
     * @param cal the Calendar instance
     * @return  a Date object instance
     */
    public static Date calendarToDate(Calendar cal) {
        return cal.getTime();
    }

    /**
     * Returns a list of all the dates from sunday to saturday for the given week
     *
     * @param date a Date object from which the result is calculated
     * @return List of Dates
     */
    public static List<Date> getCurrWeekDates(Date date) {
        // Seven dates from Sunday to Saturday, each with the time of day of the given date.
        List<Date> weekDates = new ArrayList<Date>();
        DateRangeForWeek dateRangeForWeek = EMDateUtils.getWeekRange(date);
        weekDates.add(dateRangeForWeek.startDate);
        weekDates.add(EMDateUtils.dateByAddingDays(dateRangeForWeek.startDate, 1));
        weekDates.add(EMDateUtils.dateByAddingDays(dateRangeForWeek.startDate, 2));
        weekDates.add(EMDateUtils.dateByAddingDays(dateRangeForWeek.startDate, 3));
        weekDates.add(EMDateUtils.dateByAddingDays(dateRangeForWeek.startDate, 4));
        weekDates.add(EMDateUtils.dateByAddingDays(dateRangeForWeek.startDate, 5));
        weekDates.add(dateRangeForWeek.endDate);
        return weekDates;
    }

    /**
     * Converts a date in the form of a string to a proper Date object in the default timezone
     * @param dateInStr a Date in the form of a string
     * @param format the date format for the dateInStr
     * @return the parsed Date, or null
     */
    public static Date dateFromString(String dateInStr, String format){
        return dateFromString(dateInStr, format, false);
    }

    /**
     * Converts a date in the form of a string to a proper Date object in UTC or the default timezone
     * @param dateInStr a Date in the form of a string
     * @param format the date format for the dateInStr
     * @param utc whether the string is parsed as UTC
     * @return the parsed Date, or null
     */
    public static Date dateFromString(String dateInStr, String format, boolean utc){
        return dateFromString(dateInStr, format, utc, false);
    }

    public static Date dateFromString(String dateInStr, String format, boolean utc, boolean iso8601){
        if (dateInStr == null || dateInStr.equals("")) return null;
        if (iso8601) {
            // For example, "2015-11-16T01:25:43+00:00" has three colons. When the format contains
            // Z, the last colon is removed to give "+0000".
            int colCount = dateInStr.length() - dateInStr.replaceAll(":","").length();
            if (format.contains("Z") && colCount == 3) {
                // remove colon from timezone
                dateInStr = dateInStr.substring(0, dateInStr.lastIndexOf(":")) + dateInStr.substring(dateInStr.lastIndexOf(":") + 1);
            }
            // A zero "+" offset becomes "Z"; other "+" offsets are kept for the format to read. A
            // "-hh:mm" offset is not touched.
            if (dateInStr.lastIndexOf("+") != -1 && dateInStr.substring(dateInStr.lastIndexOf("+") + 1).replace(":", "").matches("0+")) {
                // replace plus sign and offset with UTC marker
                dateInStr = dateInStr.substring(0, dateInStr.lastIndexOf("+")) +"Z";
            }
        }
        SimpleDateFormat dateFormatter = new SimpleDateFormat(format);
        if (utc)dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        else dateFormatter.setTimeZone(TimeZone.getDefault());
        try{
            // Formatter time zone: UTC when utc is set, otherwise the default.
            return dateFormatter.parse(dateInStr);
        }catch (ParseException e){
            e.printStackTrace();
            // The fallback formats are tried in this order. Their parsers use the default time
            // zone and the Z is a quoted literal, so with utc set the result is moved to UTC.
            List<String> parseFormats = new ArrayList<>();
            parseFormats.add("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            parseFormats.add("yyyy-MM-dd'T'HH:mm:ss'.000Z'");
            parseFormats.add("yyyy-MM-dd'T'HH:mm:ss'Z'");
            parseFormats.add("yyyy-MM-dd'T'HH:mm:'00Z'");
            Date parsed = EMDateUtils.attemptGracefulDateParse(dateInStr, parseFormats, 0);
            if (!utc || parsed == null) return parsed;
            return new Date(parsed.getTime() + TimeZone.getDefault().getOffset(parsed.getTime()));
        }
    }

    /**
     * Tries formats from index onward and returns the first successful parse, or null when all
     * fail. index must be within the list, so an empty list throws IndexOutOfBoundsException.
     * Exceptions other than ParseException propagate.
     */
    public static Date attemptGracefulDateParse(String dateStr, List<String> possibleDateFormats, int index) {
        String format = possibleDateFormats.get(index);
        SimpleDateFormat dateFormatter = new SimpleDateFormat(format);
        try {
            return dateFormatter.parse(dateStr);
        } catch (ParseException pe) {
            if (possibleDateFormats.size() > index+1) {
                return EMDateUtils.attemptGracefulDateParse(dateStr, possibleDateFormats, index+1);
            }
        }
        return null;
    }

    /**
     * Converts a date in the form of a string to a proper Date object in the given timezone
     * @param dateInStr a Date in the form of a string
     * @param format the date format for the dateInStr
     * @param dateTimeZone the timezone used for parsing
     * @return the parsed Date, or null
     */
    public static Date dateFromStringWithTimezone(String dateInStr, String format, TimeZone dateTimeZone){
        // Null or empty input, and any parse failure, give null.
        if (dateInStr == null || dateInStr.equals("")) return null;
        SimpleDateFormat dateFormatter = new SimpleDateFormat(format);
        dateFormatter.setTimeZone(dateTimeZone);
        try{

            return dateFormatter.parse(dateInStr);
        }catch (ParseException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Adds the given number of seconds to a date
     * @param date the date to add seconds
     * @param seconds number of seconds to add
     * @return a new Date object with the seconds added
     */
    public static Date dateByAddingSeconds(Date date, Long seconds){
        // intValue narrows the value, so counts outside the int range wrap. A null Long throws
        // NullPointerException.
        return dateByAddingSeconds(date, seconds.intValue());
    }

    public static Date dateByAddingSeconds(Date date, int seconds){
        Calendar cal = Calendar.getInstance(); // creates calendar
        cal.setTime(date); // sets calendar time/date
        cal.add(Calendar.SECOND, seconds); // adds time
        return cal.getTime(); // returns new date object with the seconds added
    }

    public static Date dateFromUTC(Date utcDate){
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        // The default zone is used to format and UTC to parse, and the pattern has no
        // milliseconds, so those are dropped in the round trip.
        String dateStr = formattedStringFromDate(utcDate, "yyyy-MM-dd'T'HH:mm:ss'Z'", false);
        return dateFromStringWithTimezone(dateStr, "yyyy-MM-dd'T'HH:mm:ss'Z'", timeZone);
    }

    /**
     * Returns a string (eg 232) which represents the D.O.Y for the given date
     * @param date the date to extract D.O.Y from
     * @return D.O.Y as a string for the given date
     */
    public static String getDayOfYearForDate(Date date){
        // Zero-padded to three digits, for example 1 February gives "032".
        return formattedStringFromDate(date, "DDD");
    }

    /**
     * Subtracts a given number of hours from the given date
     * @param date a date
     * @param numberOfHours number of hours to subtract
     * @return a new Date object with the result with the time set to the same as the initial date
     */
    public static Date dateBySubtractingHours(Date date, int numberOfHours) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.HOUR_OF_DAY, (-(numberOfHours)));
        return cal.getTime();
    }

    public static Date dateByAddingMinutes(Date date, int minutes){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MINUTE, minutes);
        return cal.getTime();
    }

    public static Date dateByAddingMonths(Date date, int months){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MONTH, months);
        return cal.getTime();
    }

    /**
     * Takes the date fields from startDate and the hour and minute from endDate. Seconds and
     * milliseconds stay those of startDate.
     */
    public static Date dateByMergingDates(Date startDate, Date endDate){
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startDate);
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(endDate);
        startCal.set(Calendar.HOUR_OF_DAY, endCal.get(Calendar.HOUR_OF_DAY));
        startCal.set(Calendar.MINUTE, endCal.get(Calendar.MINUTE));
        return startCal.getTime();
    }

    public static boolean dateBetweenDates(Date date, Date startDate, Date endDate){
        // Copies of the bounds take the year, month and day of date, so only their times of day
        // count. Both bounds are inclusive.
        Calendar dateCal = dateToCalendar(date);
        Calendar startCal = dateToCalendar(startDate);
        startCal.set(dateCal.get(Calendar.YEAR), dateCal.get(Calendar.MONTH), dateCal.get(Calendar.DATE));
        Calendar endCal = dateToCalendar(endDate);
        endCal.set(dateCal.get(Calendar.YEAR), dateCal.get(Calendar.MONTH), dateCal.get(Calendar.DATE));
        return !(date.before(startCal.getTime()) || date.after(endCal.getTime())); //date in between
    }

    public static long getMinuteOffsetFromLocalToUTC(){
        // The offset is always New York's at the current instant, whatever the device's zone is:
        // -300 minutes in winter and -240 during daylight saving time.
        TimeZone from =  TimeZone.getTimeZone("America/New_York");
        Calendar calendar = Calendar.getInstance();
        long offset = from.getOffset(calendar.getTimeInMillis());
        return offset/1000/60;
    }

    public static Date getDateNoSeconds(Date date){
        if (date == null){
            return null;
        }
        // The format-and-parse round trip in the default zone drops seconds and milliseconds. A
        // parse failure gives null.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy'T'HH:mm");
        Date result = null;
        try{
            String dateStr = sdf.format(date);
            result = sdf.parse(dateStr);
        }catch (ParseException e){
            e.printStackTrace();
        }
        return result;
    }

    public static double getHoursSinceNow(Date start){
        Date now = new Date();
        // The minute count is whole, so dividing by 60 gives fractional hours: 90 minutes gives
        // 1.5.
        double hours = getTimeDifferenceInMins(start, now)/60;
        Log.d(TAG, "getHoursSinceNow:" + hours);
        return hours;
    }

    public static double getMinutesSinceNow(Date since){
        return getTimeDifferenceInMins(since, new Date());
    }

    public static String getTimeSinceNow(Date since){
        double mins = getMinutesSinceNow(since);
        Log.d(TAG, "getTimeSinceNow: min " + mins);
        // Exactly 60 minutes shows "60m". From 61 to 119 minutes it shows "1h".
        if(mins > 60){
            mins = mins / 60;
            return (int)mins + "h";
        }
        return (int)mins + "m";
    }

    public static List<Date> getDatesForRange(Date startDate, Date endDate){
        List<Date> dates = new ArrayList<>();
        Date start = EMDateUtils.getDateNoTime(startDate);
        Date end = EMDateUtils.getDateNoTime(endDate);
        // Both ends are cut to local midnight and the end day is excluded, so equal days give an
        // empty list. startDate's day must not be after endDate's.
        while(start.getTime() != end.getTime()){
            dates.add(start);
            start = EMDateUtils.dateByAddingDays(start, 1);
        }
        return dates;
    }

    /**
     * Converts e formated date toa new Date object stripping the time values
     * @param date Date
     * @return a new stripped Date Object
     */
    public static Date getDateNoTime(Date date){
        return EMDateUtils.getDateNoTime(date, false);
    }

    /**
     * Converts e formated date to a new Date object stripping the time values
     * @param date Date
     * @param utc a boolean telling if the given date is utc or not
     * @return a new stripped Date Object
     */
    public static Date getDateNoTime(Date date, boolean utc){
        if (date == null){
            return null;
        }
        Date result = null;
        // Cuts the time to midnight through a format-and-parse round trip. With utc set, both
        // steps use UTC, so the result is midnight UTC. Otherwise the default zone is used.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        if (utc) sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try{
            String dateStr = sdf.format(date);
            result = sdf.parse(dateStr);
        }catch (ParseException e){
            e.printStackTrace();
        }
        return result;
    }

    public static Date getDateNoMinutes(Date date){
        if (date == null){
            return null;
        }
        // The same round trip as above, keeping only the hour.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy'T'HH");
        Date result = null;
        try{
            String dateStr = sdf.format(date);
            result = sdf.parse(dateStr);
        }catch (ParseException e){
            e.printStackTrace();
        }
        return result;
    }

    public static long timeIntervalSinceDate(Date startDate, Date endDate){
        long diff = endDate.getTime() - startDate.getTime();
        // Seconds, truncated toward zero; negative when endDate is earlier.
        return TimeUnit.MILLISECONDS.toSeconds(diff);
    }

    public static long timeIntervalSinceNow(Date startDate){
        return EMDateUtils.timeIntervalSinceDate(startDate, new Date());
    }


    public static Calendar dateToCalendar(Date date){
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    /**
     * Removes the time component from a date
     * @param date the date to strip
     * @return a new Date with hours, minutes and seconds set to zero
     */
    public static Date removeTimeFromDate(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Only year, month and date are copied onto a calendar made for now, and the hour, minute,
     * second and millisecond are set to zero. A null date keeps today's date.
     */
    public static Calendar getCalendarNoTime(Date date) {

        Calendar cal = Calendar.getInstance();
        Calendar sm = Calendar.getInstance();
        if (date != null) {
            cal.setTime(date);
        }

        sm.set(Calendar.YEAR, cal.get(Calendar.YEAR));
        sm.set(Calendar.MONTH, cal.get(Calendar.MONTH));
        sm.set(Calendar.DATE, cal.get(Calendar.DATE));
        sm.set(Calendar.HOUR_OF_DAY, 0);
        sm.set(Calendar.MINUTE, 0);
        sm.set(Calendar.SECOND, 0);
        sm.set(Calendar.MILLISECOND, 0);

        return sm;
    }

    public static Calendar getCalendarNoTime() {
        return EMDateUtils.getCalendarNoTime(null);
    }

    public static int getHourOfDay(){
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    public static Date getDateFromDayOfYear(Date date, int doy){
        // The date is first cut to midnight, then its day of the year is set. The calendar is
        // lenient, so in a non-leap year doy 367 rolls over to 2 January of the next year.
        Calendar cal = dateToCalendar(EMDateUtils.getDateNoTime(date));
        cal.set(Calendar.DAY_OF_YEAR, doy);
        return cal.getTime();
    }

    public static Date mergeTimeAndDOY(Date date, int doy){
        // Same as above but keeps the date's time of day.
        Calendar cal = dateToCalendar(date);
        cal.set(Calendar.DAY_OF_YEAR, doy);
        return cal.getTime();
    }

    public static Date dateFromHourMinute(HourMinute hourMinute){
        // Today's date with the given hour and minute. Seconds and milliseconds come from now.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourMinute.getHour());
        calendar.set(Calendar.MINUTE, hourMinute.getMinute());
        return calendar.getTime();
    }

    public static String getFormattedTime(Date startDate, Date endDate){
        // 12-hour times with the AM/PM marker of the default locale. A null date shows as "null".
        return formattedStringFromDate(startDate,  "hh:mm a") + " - " + formattedStringFromDate(endDate,  "hh:mm a");
    }
}
