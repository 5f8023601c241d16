package com.fenlavo.emoba.widgets.datetimepicker;

import java.util.Date;

/**
 * Told when the day or the time of a DateTimePicker changes.
 */
public interface DateTimePickerListener {
    void dateTimeChanged(Date date);
}
