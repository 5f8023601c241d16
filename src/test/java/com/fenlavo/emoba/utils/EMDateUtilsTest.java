package com.fenlavo.emoba.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The conversions the feed and the notifications use: the server's UTC timestamps are parsed with
 * dateFromString(s, "yyyy-MM-dd'T'HH:mm:ss'Z'", true) and shown with daysSinceDate.
 */
public class EMDateUtilsTest {

    private static final String SERVER_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final long HOUR = 60 * 60 * 1000L;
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
    public void daysSinceDateNamesTheDayAndTime() {
        long now = System.currentTimeMillis();
        Date halfHourAgo = new Date(now - HOUR / 2);
        Date dayAgo = new Date(now - 25 * HOUR);
        Date threeDaysAgo = new Date(now - 73 * HOUR);

        assertEquals("Today at " + time(halfHourAgo), EMDateUtils.daysSinceDate(halfHourAgo));
        assertEquals("Yesterday at " + time(dayAgo), EMDateUtils.daysSinceDate(dayAgo));
        assertEquals("3 days ago at " + time(threeDaysAgo), EMDateUtils.daysSinceDate(threeDaysAgo));
    }

    private static String time(Date date) {
        return new SimpleDateFormat("h:mm a", Locale.ENGLISH).format(date);
    }
}
