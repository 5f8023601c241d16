package com.fenlavo.emoba.widgets.hourminutepicker;

/**
 * An hour of the day (0-23) and a minute.
 */
public class HourMinute {
    private final int hour;
    private final int minute;

    public HourMinute(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }
}
