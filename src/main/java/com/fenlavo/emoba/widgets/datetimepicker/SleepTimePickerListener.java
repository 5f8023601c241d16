package com.fenlavo.emoba.widgets.datetimepicker;

import java.util.Date;

/**
 * Told when one end of a TabbedDateTimePicker's span changes.
 */
public interface SleepTimePickerListener {
    /**
     * @return the span to show, adjusted as the owner needs (not null)
     */
    TabbedDateTimeModel dateTimeChanged(Date date, TimeType type);
}
