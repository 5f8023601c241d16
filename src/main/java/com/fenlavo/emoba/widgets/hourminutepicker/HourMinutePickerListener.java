/*
 * Callback that HourMinutePicker calls with the new wheel value after each scroll change, not
 * after updates made from code.
 */
package com.fenlavo.emoba.widgets.hourminutepicker;

public interface HourMinutePickerListener {
    public void hourValueChanged(int hour);
    public void minuteValueChanged(int minute);
}
