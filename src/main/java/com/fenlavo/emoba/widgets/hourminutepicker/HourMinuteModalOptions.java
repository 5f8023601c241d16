/*
 * Carries the settings for an hour-and-minute picker dialog: a title, a string resource id, a
 * preset time, a minute step and an hour cap.
 */
package com.fenlavo.emoba.widgets.hourminutepicker;

public class HourMinuteModalOptions {

    public HourMinute presetTimes;
    public Integer stringId;
    public String title;
    public Integer step;
    public Integer maxHour;

    public HourMinuteModalOptions(String title, Integer stringId, HourMinute presetTimes, Integer step){
        // Callers that leave out maxHour get a cap of 60.
        this(title, stringId, presetTimes, step, 60);
    }
    public HourMinuteModalOptions(String title, Integer stringId, HourMinute presetTimes, Integer step, Integer maxHour) {
        this.title = title;
        this.stringId = stringId;
        this.presetTimes = presetTimes;
        this.step = step;
        this.maxHour = maxHour;

    }
}
