/*
 * A compound view with two NumberPickers, one for hours and one for minutes, inflated from a
 * layout resource. Each scroll change is stored in selectedHour or selectedMinute and then passed
 * to the optional listener. setMinuteStep and setMaxHour swap in arrays of displayed strings.
 * After that, a picker value is a position in the array rather than the number it shows.
 * updateHour and updateMinute move the wheel and the cached field together, while the plain
 * setters change only the field.
 */
package com.fenlavo.emoba.widgets.hourminutepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.utils.EMUtil;

public class HourMinutePicker extends LinearLayout {

    private HourMinutePickerListener hourMinutePickerListener;
    private NumberPicker hourPicker, minutePicker;
    private LinearLayout hourPickerContainer, minutePickerContainer;
    /**
     * Cached wheel values. When custom displayed values are set, they hold array positions.
     */
    private int selectedHour, selectedMinute;
    private String[] customMinuteValues, customHourValues;
    private Integer minuteStep = 1;
    private Integer maxHour;

    public HourMinutePicker(Context context) {
        super(context);
        init();
    }

    public HourMinutePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HourMinutePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        inflate(this.getContext(), R.layout.widget_hour_min_picker, this);
        hourPicker = (NumberPicker)findViewById(R.id.hourPicker);
        minutePicker = (NumberPicker)findViewById(R.id.minutePicker);
        hourPickerContainer = (LinearLayout)findViewById(R.id.hourPickerContainer);
        minutePickerContainer = (LinearLayout)findViewById(R.id.minutePickerContainer);

        // Blocking descendant focus keeps each picker's inner text field from taking focus, so
        // values change only by scrolling.
        hourPicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        minutePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

        // Hours start as 0 to 23 and minutes as 0 to 59 until setMaxHour or setMinuteStep replaces
        // the range.
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        if( customMinuteValues != null ){
            minutePicker.setDisplayedValues(customMinuteValues);
        } else {
            minutePicker.setMinValue(0);
            minutePicker.setMaxValue(59);
        }

        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // newVal is the picker value. With displayed strings set, it is an index, for
                // example 2 for the third string.
                selectedHour = newVal;
                if(HourMinutePicker.this.hourMinutePickerListener != null){
                    HourMinutePicker.this.hourMinutePickerListener.hourValueChanged(selectedHour);
                }
            }
        });
        minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                selectedMinute = newVal;
                if(HourMinutePicker.this.hourMinutePickerListener != null){
                    HourMinutePicker.this.hourMinutePickerListener.minuteValueChanged(selectedMinute);
                }
            }
        });
    }

    public int getSelectedHour() {
        return selectedHour;
    }

    /**
     * Only the cached field changes and the wheel keeps showing its old value; updateHour moves
     * both.
     */
    public void setSelectedHour(int selectedHour) {
        this.selectedHour = selectedHour;
    }

    public int getSelectedMinute() {
        return selectedMinute;
    }

    public void setSelectedMinute(int selectedMinute) {
        this.selectedMinute = selectedMinute;
    }

    public void updateHour(int hour) {
        // NumberPicker.setValue does not call the change listener, so moves made from code never
        // reach hourMinutePickerListener.
        hourPicker.setValue(hour);
        setSelectedHour(hour);
    }

    public void updateMinute(int minute) {
        minutePicker.setValue(minute);
        setSelectedMinute(minute);
    }

    /**
     * GONE, unlike INVISIBLE, also removes the container's space from the layout.
     */
    public void setHourPickerVisible(boolean visible){
        if(visible) {
            hourPickerContainer.setVisibility(View.VISIBLE);
        } else {
            hourPickerContainer.setVisibility(View.GONE);
        }
    }

    public void setMinutePickerVisible(boolean visible){
        if(visible) {
            minutePickerContainer.setVisibility(View.VISIBLE);
        } else {
            minutePickerContainer.setVisibility(View.GONE);
        }
    }

    public void setHourMinutePickerListener(HourMinutePickerListener hourMinutePickerListener) {
        this.hourMinutePickerListener = hourMinutePickerListener;
    }

    public void setCustomMinuteValues(String[] customMinuteValues) {
        this.customMinuteValues = customMinuteValues;
        if( minutePicker != null ){
            // The old array is cleared first so the picker never looks up a position in the new
            // range inside the old, shorter array.
            minutePicker.setDisplayedValues(null);
            minutePicker.setMinValue(0); // must be 0!!!
            // Positions run from 0 to length minus 1, so four strings give values 0 to 3. An empty
            // array gives -1, which setMaxValue rejects with IllegalArgumentException. A null
            // array throws NullPointerException here.
            minutePicker.setMaxValue(customMinuteValues.length - 1);
            minutePicker.setDisplayedValues(customMinuteValues);
        }
    }

    public void setCustomHourValues(String[] customHourValues) {
        this.customHourValues = customHourValues;
        if( hourPicker != null ){
            hourPicker.setDisplayedValues(null);
            hourPicker.setMinValue(0); // must be 0!!!
            hourPicker.setMaxValue(customHourValues.length - 1);
            hourPicker.setDisplayedValues(customHourValues);
        }
    }

    public String[] getCustomMinuteValues() {
        return customMinuteValues;
    }

    public void setMinuteStep(Integer minuteStep) {
        // A null step is ignored and the minute wheel stays as it was.
        if(minuteStep != null){
            this.minuteStep = minuteStep;
            // A step of 15 requests the range 0 to 45 by 15, so the last entry lies one step below
            // 60.
            setCustomMinuteValues(EMUtil.getRangeList(0, 60-this.minuteStep, this.minuteStep));
            // The new range can clamp the wheel's value, so the cached minute is read back from
            // the picker.
            selectedMinute = minutePicker.getValue();
        }
    }

    public void setMaxHour(Integer maxHour) {
        if(maxHour != null){
            this.maxHour = maxHour;
            // A null maxHour is ignored. Otherwise the hour strings come from the range 0 to
            // maxHour.
            setCustomHourValues(EMUtil.getRangeList(0, this.maxHour));
        }
    }

}
