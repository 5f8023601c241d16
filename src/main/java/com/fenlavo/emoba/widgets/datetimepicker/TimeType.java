package com.fenlavo.emoba.widgets.datetimepicker;

/**
 * The end of a sleep span a TabbedDateTimePicker tab edits: BedTime the start, WakeTime the end.
 */
public enum TimeType {
    BedTime,
    WakeTime
}
