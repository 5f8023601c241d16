/*
 * A start time, an end time and which of the two is being edited, kept in public mutable fields
 * that the tabbed picker reads and replaces.
 */
package com.fenlavo.emoba.widgets.datetimepicker;

import java.util.Date;

public class TabbedDateTimeModel implements Comparable {

    public Date startTime;
    public Date endTime;
    public TimeType activeType;

    public TabbedDateTimeModel(Date startTime, Date endTime, TimeType activeType) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.activeType = activeType;
    }

    @Override
    public int compareTo(Object o) {
        // Only 0 has meaning: equal times and activeType give 0, any mismatch 1, a foreign object
        // -1, so this is an equality test rather than an ordering.
        if (!(o instanceof TabbedDateTimeModel)) return -1;
        TabbedDateTimeModel tabbedDateTimeModel = (TabbedDateTimeModel) o;
        if (tabbedDateTimeModel.startTime.compareTo(this.startTime) == 0 && tabbedDateTimeModel.endTime.compareTo(this.endTime) == 0 && tabbedDateTimeModel.activeType == this.activeType) {
            return 0;
        }
        return 1;
    }
}
