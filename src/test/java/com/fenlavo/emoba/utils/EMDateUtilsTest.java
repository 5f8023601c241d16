package com.fenlavo.emoba.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The conversions the feed and the notifications use: the server's UTC timestamps are parsed with
 * dateFromString(s, "yyyy-MM-dd'T'HH:mm:ss'Z'", true) and shown with daysSinceDate.
 */
public class EMDateUtilsTest {

    private static final String SERVER_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private TimeZone savedDefault;

    @Before
    public void setUp() {
        savedDefault = TimeZone.getDefault();
        // A zone away from UTC, so reading the timestamp as local time would show.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedDefault);
    }

    @Test
    public void serverTimestampIsReadAsUtc() {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(2019, Calendar.MARCH, 4, 17, 6, 7);

        assertEquals(utc.getTime(), EMDateUtils.dateFromString("2019-03-04T17:06:07Z", SERVER_FORMAT, true));
    }

    @Test
    public void missingTimestampGivesNull() {
        assertNull(EMDateUtils.dateFromString(null, SERVER_FORMAT, true));
        assertNull(EMDateUtils.dateFromString("", SERVER_FORMAT, true));
    }

    @Test
    public void daysSinceDateNamesTheCalendarDayAndTime() {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        Date startOfToday = day.getTime();
        // Less than a day ago for most of today, yet yesterday.
        day.add(Calendar.MINUTE, -1);
        Date lateYesterday = day.getTime();
        day.add(Calendar.DAY_OF_MONTH, -2);
        Date threeDaysAgo = day.getTime();

        assertEquals("Today at 12:00 AM", EMDateUtils.daysSinceDate(startOfToday));
        assertEquals("Yesterday at 11:59 PM", EMDateUtils.daysSinceDate(lateYesterday));
        assertEquals("3 days ago at 11:59 PM", EMDateUtils.daysSinceDate(threeDaysAgo));
    }
}
