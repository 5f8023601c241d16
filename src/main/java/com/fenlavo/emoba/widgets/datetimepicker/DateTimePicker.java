package com.fenlavo.emoba.widgets.datetimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.utils.EMDateUtils;
import com.fenlavo.emoba.widgets.hourminutepicker.HourMinute;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Two-part picker: a NumberPicker over a caller-supplied list of days of the year, plus a
 * TimePicker. Each change is reported to the listener as a single Date.
 */
public class DateTimePicker extends LinearLayout {

    private final static String TAG = "DateTimePicker";

    private NumberPicker dayPicker;
    private TimePicker timePicker;

    private HourMinute selectedHourMinute;
    private Integer selectedDay = null;
    private List<Integer> doyList = new ArrayList<>();
    private DateTimePickerListener dateTimePickerListener;
    private boolean datePickerVisible;
    /**
     * When true, the next time-changed callback is swallowed without notifying the listener. That
     * callback always resets the flag to false.
     */
    private boolean softset = false;

    public DateTimePicker(Context context) {
        super(context);
        init();
    }

    public DateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DateTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Handles basic initialisation
     */
    private void init() {
        inflate(getContext(), R.layout.widget_date_time_picker, this);

        //setup the picker for day of year
        dayPicker = (NumberPicker) findViewById(R.id.dayPicker);
        timePicker = (TimePicker) findViewById(R.id.timePicker);

        // Blocks focus on the inner edit field, so a day can only be chosen by scrolling, not
        // typed.
        dayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        //if the date was set while this was initializing use those values.
        if (selectedHourMinute != null) {
            timePicker.setCurrentHour(selectedHourMinute.getHour());
            timePicker.setCurrentMinute(selectedHourMinute.getMinute());
        }

        //update the selected day and notify the listener
        dayPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The picker value is a position in doyList (0..size-1), not a day of the year;
                // doyList maps it back to the day.
                selectedDay = doyList.get(newVal);
                // Keeps the stored hour and minute and replaces only the day of the year.
                Date date = EMDateUtils.mergeTimeAndDOY(inYearOfDay(EMDateUtils.dateFromHourMinute(selectedHourMinute), selectedDay), selectedDay);
                if (dateTimePickerListener != null) {
                    dateTimePickerListener.dateTimeChanged(date);
                }
            }
        });

        //update the hourMinute
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // A soft setTime suppresses notification here; the stored time is also left
                // unchanged.
                if (!softset) {
                    selectedHourMinute = new HourMinute(view.getCurrentHour(), view.getCurrentMinute());
                    Date newDate = EMDateUtils.getDateFromTimePicker(EMDateUtils.getDateFromDayOfYear(inYearOfDay(new Date(), DateTimePicker.this.selectedDay), DateTimePicker.this.selectedDay), view);
                    if (dateTimePickerListener != null) {
                        dateTimePickerListener.dateTimeChanged(newDate);
                    }
                }
                // Reset on every callback, so each soft set suppresses only one callback.
                softset = false;
            }
        });
    }

    /**
     * The days offered run back from today (see TabbedDateTimePicker), so a day of the year after
     * today's is last year's: the date is then moved back a year before the day is set on it.
     */
    private static Date inYearOfDay(Date date, int dayOfYear) {
        Calendar calendar = EMDateUtils.dateToCalendar(date);
        if (dayOfYear > Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {
            calendar.add(Calendar.YEAR, -1);
        }
        return calendar.getTime();
    }

    public int getSelectedDay() {
        // Unboxes selectedDay, so this throws NullPointerException if no day has been set yet.
        return selectedDay;
    }

    public void setSelectedDay(int day) {
        selectedDay = day;
    }

    public HourMinute getSelectedHourMinute() {
        return selectedHourMinute;
    }

    public void setSelectedHourMinute(HourMinute selectedHourMinute) {
        this.selectedHourMinute = selectedHourMinute;
    }

    /**
     * Unlike setSelectedHourMinute, this moves the wheels, so the time listener may fire and
     * report the change.
     */
    public void updateHourMinute(HourMinute hourMinute) {
        timePicker.setCurrentHour(hourMinute.getHour());
        timePicker.setCurrentMinute(hourMinute.getMinute());
        setSelectedHourMinute(hourMinute);
    }

    /**
     * Toggle visibility of the time picker
     *
     * @param visible if true then view will be set to visible
     */
    public void setTimePickerVisible(boolean visible) {
        timePicker.setVisibility(visible ? TimePicker.VISIBLE : TimePicker.GONE);
    }

    /**
     * Toggle visibility of the day picker
     *
     * @param visible if true then view will be set to visible
     */
    public void setDayPickerVisible(boolean visible) {
        dayPicker.setVisibility(visible ? TimePicker.VISIBLE : TimePicker.GONE);
    }

    /**
     * Set listener for date and time changes
     *
     * @param dateTimePickerListener listener notified when the selected date or time changes
     */
    public void setDateTimePickerListener(DateTimePickerListener dateTimePickerListener) {
        this.dateTimePickerListener = dateTimePickerListener;
    }

    /**
     * Set the values for the day picker.
     *
     * @param dayOfYearValues days of the year to offer in the day picker
     */
    public void setDayPickerValues(List<Integer> dayOfYearValues) {

        // Rebuilds the position-to-day map; entries stay in the same order as displayedValues.
        doyList.clear();

        String[] displayedValues = new String[dayOfYearValues.size()];
        int dayOfYear;
        int i = 0;
        for (Integer val : dayOfYearValues) {
            dayOfYear = val;
            // Labels use the year of the given day of year, e.g. day 32 shows as "Feb <weekday> 1".
            Calendar jbCalendar = EMDateUtils.getCalendarNoTime();
            jbCalendar.setTime(inYearOfDay(jbCalendar.getTime(), dayOfYear));
            jbCalendar.set(Calendar.DAY_OF_YEAR, dayOfYear);
            String displayVal = EMDateUtils.formattedStringFromDate(jbCalendar.getTime(), "MMM E d");
            // add values to lists
            doyList.add(val);
            displayedValues[i] = displayVal;
            i++;
        }

        dayPicker.setDisplayedValues(null);
        dayPicker.setMinValue(0);
        // Positions run from 0 to size-1, one per supplied day, so at least one value is expected.
        dayPicker.setMaxValue(dayOfYearValues.size() - 1);
        dayPicker.setDisplayedValues(displayedValues);
        // Scrolling stops at the first and last day instead of wrapping around.
        dayPicker.setWrapSelectorWheel(false);
    }

    /**
     * Stores the day and time from date and moves both wheels. With softSet true, the resulting
     * time callback is not reported to the listener.
     */
    public void setTime(Date date, boolean softSet) {
        Calendar calendar = EMDateUtils.dateToCalendar(date);
        setSelectedDay(calendar.get(Calendar.DAY_OF_YEAR));
        setSelectedHourMinute(new HourMinute(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
        if (timePicker != null && dayPicker != null) {
            //set a flag to notify the timechanged listener to ignore dispatching the event
            softset = softSet;
            timePicker.setCurrentHour(selectedHourMinute.getHour());
            softset = softSet;
            timePicker.setCurrentMinute(selectedHourMinute.getMinute());
            softset = false;
            // The picker takes a position, not a day number, so the day must be one of the values
            // passed to setDayPickerValues. A programmatic setValue does not fire the value-change
            // listener.
            dayPicker.setValue(doyList.indexOf(selectedDay));
        }
    }

    public void setDatePickerVisible(boolean visible) {
        this.datePickerVisible = visible;
        dayPicker.setVisibility(visible ? NumberPicker.VISIBLE : NumberPicker.GONE);
    }
}
