/*
 * Lets the user edit a start and an end time through two tabs that share one DateTimePicker,
 * keeping both in a TabbedDateTimeModel. A picker change is written into the field of the selected
 * tab and shown in that tab's label. It is then offered to the SleepTimePickerListener, whose
 * returned model replaces the current one and is pushed back into the picker when it differs.
 * Selecting a tab loads that tab's time into the picker softly. The model has to be set through
 * setDateTimeModel before the picker reports a change or a tab is selected, as both handlers read
 * it without a null check.
 */
package com.fenlavo.emoba.widgets.datetimepicker;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.utils.EMDateUtils;
import com.fenlavo.emoba.widgets.controls.EMTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TabbedDateTimePicker extends LinearLayout {

    private final static String TAG = "TabbedDateTimePicker";

    private TabLayout tabLayout;
    private EMTextView startTimeLabel;
    private EMTextView endTimeLabel;
    private DateTimePicker dateTimePicker;

    /**
     * Tracks the selected tab, BedTime for tab 0 and WakeTime for tab 1; it starts at BedTime
     * because the first tab added is the one selected.
     */
    private TimeType tabItemType = TimeType.BedTime;
    private SleepTimePickerListener sleepTimePickerListener;
    private String startLabel = "Start Time";
    private String endLabel = "End Time";
    /**
     * Null until setDateTimeModel is called.
     */
    private TabbedDateTimeModel tabbedDateTimeModel;

    public TabbedDateTimePicker(Context context) {
        super(context);
        init();
    }

    public TabbedDateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TabbedDateTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Handles basic initialization
     */
    private void init() {
        inflate(getContext(), R.layout.widget_tabbed_date_time_picker, this);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        startTimeLabel = (EMTextView) findViewById(R.id.startTimeLabel);
        endTimeLabel = (EMTextView) findViewById(R.id.endTimeLabel);
        dateTimePicker = (DateTimePicker) findViewById(R.id.dateTimePicker);

        // Offers today and the five days before it, six days of the year in all.
        dateTimePicker.setDayPickerValues(generateDayPickerValues());

        dateTimePicker.setDateTimePickerListener(new DateTimePickerListener() {
            @Override
            public void dateTimeChanged(Date date) {
                // Only the time of the selected tab is changed; the other time keeps its value.
                switch (tabItemType) {
                    case BedTime:
                        tabbedDateTimeModel.startTime = date;
                        updateStartTimeLabel(date);
                        break;
                    case WakeTime:
                        tabbedDateTimeModel.endTime = date;
                        updateEndTimeLabel(date);
                        break;
                }
                if(sleepTimePickerListener != null) {
                    // The listener answers with the model it wants kept, which may also adjust the
                    // other time; it must not return null, since compareTo is called on the
                    // result, and only a model that differs is adopted and reloaded into the
                    // picker and both labels.
                    TabbedDateTimeModel returnedModel = sleepTimePickerListener.dateTimeChanged(date, tabItemType);
                    // update the picker if the values have changed as a result of the new value
                    if(returnedModel.compareTo(tabbedDateTimeModel) != 0) {
                        tabbedDateTimeModel = returnedModel;
                        updateDateTimePicker();
                    }
                }
            }

        });
        // Runs in the constructor while the model is still null, so the guard inside makes this do
        // nothing.
        updateDateTimePicker();
        // Highlight the start time label by default
        startTimeLabel.setTextColor(getContext().getResources().getColor(R.color.colorAccent));
        // Labels are read now; setStartLabel and setEndLabel update the tab text afterwards.
        final String startLabelFinal = startLabel;
        final String endLabelFinal = endLabel;
        // Positions 0 and 1 are what the selection switch and setStartLabel and setEndLabel rely
        // on.
        tabLayout.addTab(tabLayout.newTab().setText(startLabelFinal));
        tabLayout.addTab(tabLayout.newTab().setText(endLabelFinal));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:
                        tabItemType = TimeType.BedTime;
                        // A soft set, so the time picker does not report this load back as a user
                        // change that would rewrite the model.
                        dateTimePicker.setTime(tabbedDateTimeModel.startTime, true);
                        startTimeLabel.setTextColor(getContext().getResources().getColor(R.color.colorAccent));
                        endTimeLabel.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                        // Only the start tab offers a choice of day.
                        dateTimePicker.setDatePickerVisible(true);
                        break;
                    case 1:
                        tabItemType = TimeType.WakeTime;
                        dateTimePicker.setTime(tabbedDateTimeModel.endTime, true);

                        startTimeLabel.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                        endTimeLabel.setTextColor(getContext().getResources().getColor(R.color.colorAccent));
                        dateTimePicker.setDatePickerVisible(false);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Do nothing
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Do nothing
            }
        });
    }

    /**
     * Unlike a tab switch this set is not soft, so the time picker's listener is not told to
     * ignore it.
     */
    private void updateDateTimePicker() {
        if (tabbedDateTimeModel != null) {
            // Shows the time of the tab currently selected.
            Date date = tabItemType == TimeType.BedTime ? tabbedDateTimeModel.startTime : tabbedDateTimeModel.endTime;
            dateTimePicker.setTime(date, false);
            updateStartTimeLabel(tabbedDateTimeModel.startTime);
            updateEndTimeLabel(tabbedDateTimeModel.endTime);
        }
    }

    /**
     * Days of the year wrap at New Year: on January 3rd after a 365-day year the list is 3, 2, 1,
     * 365, 364, 363, and DateTimePicker places the days above today's in the previous year.
     */
    private List<Integer> generateDayPickerValues() {
        List<Integer> doyList = new ArrayList<>();
        Calendar c = EMDateUtils.dateToCalendar(new Date());
        doyList.add(c.get(Calendar.DAY_OF_YEAR));
        Date startDate = c.getTime();
        for (int i = 0; i < 5; i++) {
            startDate = EMDateUtils.dateBySubtractingDays(startDate, 1);
            c.setTime(startDate);
            doyList.add(c.get(Calendar.DAY_OF_YEAR));
        }
        return doyList;
    }

    public void updateStartTimeLabel(Date date) {
        startTimeLabel.setText(EMDateUtils.formattedStringFromDate(date, "MMM d h:mm a"));
    }

    public void updateEndTimeLabel(Date date) {
        endTimeLabel.setText(EMDateUtils.formattedStringFromDate(date, "MMM d h:mm a"));
    }

    /**
     * Changes the text of tab 0 straight away, since the stored label is only read while the tabs
     * are built.
     */
    public void setStartLabel(String startLabel) {
        this.startLabel = startLabel;
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        if (tab != null) {
            tab.setText(startLabel);
        }
    }

    public void setEndLabel(String endLabel) {
        this.endLabel = endLabel;
        TabLayout.Tab tab = tabLayout.getTabAt(1);
        if (tab != null) {
            tab.setText(endLabel);
        }
    }

    public TabbedDateTimeModel getDateTimeModel() {
        return tabbedDateTimeModel;
    }


    public void setDateTimeModel(TabbedDateTimeModel tabbedDateTimeModel) {
        this.tabbedDateTimeModel = tabbedDateTimeModel;
        if (dateTimePicker != null) {
            // The start time is loaded first whatever activeType says; selecting tab 1 below
            // replaces it with endTime through onTabSelected, but selecting the tab that is
            // already selected only calls onTabReselected, which does nothing.
            dateTimePicker.setTime(tabbedDateTimeModel.startTime, true);
        }
        if (startTimeLabel != null && endTimeLabel != null) {
            updateStartTimeLabel(tabbedDateTimeModel.startTime);
            updateEndTimeLabel(tabbedDateTimeModel.endTime);
        }
        switch (tabbedDateTimeModel.activeType) {
            case BedTime:
                TabLayout.Tab tab = tabLayout.getTabAt(0);
                if(tab != null) {
                    tab.select();
                }
                // Set here as well because a reselected tab never reaches onTabSelected, where
                // visibility is otherwise switched.
                dateTimePicker.setDatePickerVisible(true);
                break;
            case WakeTime:
                tab = tabLayout.getTabAt(1);
                if(tab != null) {
                    tab.select();
                }
                dateTimePicker.setDatePickerVisible(false);
                break;
        }
    }

    /**
     * The listener's returned model is used by the picker callback, so it must return a non-null
     * model.
     */
    public void setSleepTimePickerListener(SleepTimePickerListener listener) {
        this.sleepTimePickerListener = listener;
    }

}
