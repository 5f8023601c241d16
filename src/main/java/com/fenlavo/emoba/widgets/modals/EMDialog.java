/*
 * Builds an Android modal dialog whose body, buttons and value passed to the OK callback depend on
 * a ModalType picked through EMDialogBuilder. Static style fields are shared by every instance.
 * They are written by the setupStyle overloads, EMDialogStyleBuilder.build or the builder's
 * button-colour setters, and read once while the constructor runs. The constructor does all the
 * work in one pass: it dismisses any showing EMModal dialog, picks a theme, inflates modal_view,
 * styles the title and buttons, and inflates a type-specific body. It then rounds corners and
 * sizes the window to 85% of the screen width. show() only displays the finished Dialog. An OK
 * click hands a type-specific value to the OK callback and then dismisses. A cancel click hands
 * the Dialog itself to the cancel callback.
 */
package com.fenlavo.emoba.widgets.modals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.delegates.Callback;
import com.fenlavo.emoba.utils.EMDrawingUtils;
import com.fenlavo.emoba.widgets.datetimepicker.SleepTimePickerListener;
import com.fenlavo.emoba.widgets.datetimepicker.TabbedDateTimeModel;
import com.fenlavo.emoba.widgets.datetimepicker.TabbedDateTimePicker;
import com.fenlavo.emoba.widgets.hourminutepicker.HourMinute;
import com.fenlavo.emoba.widgets.hourminutepicker.HourMinuteModalOptions;
import com.fenlavo.emoba.widgets.hourminutepicker.HourMinutePicker;
import com.fenlavo.emoba.widgets.modals.enums.EMDialogAnimType;
import com.fenlavo.emoba.widgets.models.MultiSelectOptions;
import com.fenlavo.emoba.widgets.models.SingleSelectOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EMDialog {
    /**
     * Touched only by getAdapter and setAdapter; the constructor and the select lists neither read
     * nor fill it.
     */
    private ArrayAdapter adapter;
    private TextView cancelBtn;
    /**
     * Set only for MultiSelect, then handed to the OK callback so the caller can read its checked
     * positions.
     */
    private ListView multiSelectListView;
    private LinearLayout modalView;

    /**
     * Chooses the body layout, the button arrangement, what presetDate must hold and what the OK
     * callback receives.
     */
    public enum ModalType {
        Error, Message, Warning, HourPicker, MinutePicker, HourMinutePicker, DatePicker, TimePicker, DateTimePicker, TabbedDateTimePicker, Call, SingleSelect, MultiSelect, CustomView
    }

    /**
     * Which bottom corners a button's background drawable rounds; setCorners maps each value to a
     * drawable resource.
     */
    public enum Corner {
        Both , Right, Left
    }

    public enum StatePickerType {
        States, CanadianProvinces, USTerritories, StatesAndProvincesAndTerritories, StatesAndProvinces
    }

    /**
     * Default only; the constructor overwrites it from modalAnimType before the Dialog is created.
     */
    public int dialogThemeResId = R.style.GlideDialogTheme;

    // Static style props
    public static EMDialogAnimType modalAnimType = EMDialogAnimType.Glide;
    /**
     * Corner radius in dp, converted to pixels in setCornerRadius; changing it affects only
     * dialogs built afterwards.
     */
    public static int borderRadius = 15;
    /**
     * Colour values here may be resource ids or literal ARGB ints, because getSafeColor accepts
     * either.
     */
    public static int leftBtnTxtColor = R.color.white;
    public static int leftBtnBgColor = R.color.button_secondary_color;
    public static int rightBtnTxtColor = R.color.white;
    public static int rightBtnBgColor = R.color.button_primary_color;
    public static int titleTextColor = R.color.white;
    public static int titleBgColor = R.color.button_primary_color;
    /**
     * Private, so it can only be changed through setupStyle or EMDialogStyleBuilder.build.
     */
    private static boolean showBtnBorders = false;

    private Dialog dialog;
    private TextView titleTextView, okBtn, msgTextView;
    private LinearLayout containerView, btnContainer;
    private View btnBorderSeparator, btnBorderTop;

    /**
     * Requires builder.context to be an Activity, since layout inflation and getScreenWidth cast
     * it. Also requires a non-null modalType, because a switch on a null enum throws
     * NullPointerException.
     */
    public EMDialog(EMDialogBuilder builder) {
        Context context = builder.context;
        String title = builder.title;
        Integer titleColor = builder.titleColor;
        String msg = builder.msg;
        String okBtnText = builder.okBtnText;
        String cancelBtnText = builder.cancelBtnText;
        Callback okCallback = builder.okCallback;
        Callback cancelCallback = builder.cancelCallback;
        ModalType modalType = builder.modalType;
        Object presetDate = builder.presetDate;
        SingleSelectOptions singleSelectOptions = builder.singleSelectOptions;
        // Missing select options become an empty list and position -1, so the select initializers
        // always get non-null lists.
        List<String> filters = builder.multiSelectOptions != null ? builder.multiSelectOptions.selectOptions : new ArrayList<>();
        Integer presetSelectedItemPosition = builder.singleSelectOptions != null ? builder.singleSelectOptions.initialSelectedPosition : -1;
        List<Integer> presetSelectedItemPositions = builder.multiSelectOptions != null ? builder.multiSelectOptions.initialSelectedPositions : new ArrayList<>();
        int customLayoutResId = builder.customLayoutResId;
        SleepTimePickerListener sleepTimePickerListener = builder.sleepTimePickerListener;

        // Close overlapped dialogs
        handleOverlappedDialogs();

        // Maps the shared animation type to a dialog theme; None reuses the Bounce theme, and any
        // unlisted value keeps the field's current theme.
        switch (modalAnimType) {
            case Grow:
                dialogThemeResId = R.style.GrowDialogTheme;
                break;
            case Glide:
                dialogThemeResId = R.style.GlideDialogTheme;
                break;
            case GlideAndGrow:
                dialogThemeResId = R.style.GlideAndGrowDialogTheme;
                break;
            case Bounce:
                dialogThemeResId = R.style.BounceDialogTheme;
                break;
            case Fade:
                dialogThemeResId = R.style.FadeDialogTheme;
                break;
            case None:
                dialogThemeResId = R.style.BounceDialogTheme;
                break;
            default:
                break;
        }

        // The theme must be known here because it is passed to the Dialog constructor and cannot
        // be swapped in afterwards.
        dialog = new Dialog(context, dialogThemeResId);
        // requestWindowFeature has to come before setContentView, otherwise Android throws when
        // the content is already set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.modal_view);
        // Both the window and its decor view are made transparent so only the rounded drawables of
        // the title, body and buttons are visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

        modalView = (LinearLayout) dialog.findViewById(R.id.modalView);
        containerView = (LinearLayout) dialog.findViewById(R.id.containerView);  // Dynamic modal region
        btnContainer = (LinearLayout) dialog.findViewById(R.id.btnContainer);
        btnBorderTop = (View) dialog.findViewById(R.id.btnBorderTop);
        btnBorderSeparator = (View) dialog.findViewById(R.id.btnBorderSeparator);

        // Bind title view
        titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
        titleTextView.setText(title);

        // Set style
        if (title == null || title.equals(""))
            titleTextView.setHeight(EMDrawingUtils.dpToPx(context, 30));
        // The shared title colour is applied first so the per-dialog titleColor below can override
        // it.
        titleTextView.setTextColor(getSafeColor(context, titleTextColor));
        // The builder's titleColor, when set, overrides the shared static titleTextColor.
        if (titleColor != null)
            titleTextView.setTextColor(getSafeColor(context, titleColor));
        // Colours only the layer tagged R.id.background inside the title's layered drawable; the
        // shadow layers keep their own colours.
        EMDrawingUtils.setDrawableLayerColor(titleTextView.getBackground(), R.id.background, getSafeColor(context, titleBgColor));

        // Buttons row styling
        btnBorderTop.setVisibility(showBtnBorders ? View.VISIBLE : View.GONE);
        btnBorderSeparator.setVisibility(showBtnBorders ? View.VISIBLE : View.GONE);

        // Cast to Button but stored in a TextView field, which setCorners accepts.
        okBtn = (Button) dialog.findViewById(R.id.okBtn);
        okBtn.setText(okBtnText);
        okBtn.setTextColor(getSafeColor(context, rightBtnTxtColor));

        // Setup listeners
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Collects the value the callback receives: the DatePicker, HourMinutePicker or
                // TimePicker view itself, the TabbedDateTimeModel, an Integer checked position,
                // the multi-select ListView, or the Dialog. Error, Message, Warning, Call and
                // DateTimePicker pass null.
                if (okCallback != null){
                    Object selectedValue = null;

                    switch (modalType) {
                        case DatePicker:
                            selectedValue = dialog.findViewById(R.id.datePicker);
                            break;
                        case HourMinutePicker: case HourPicker: case MinutePicker:
                            selectedValue = dialog.findViewById(R.id.hourMinutePicker);
                            break;
                        case TimePicker:
                            selectedValue = dialog.findViewById(R.id.timePicker);
                            break;
                        case TabbedDateTimePicker:
                            selectedValue = ((TabbedDateTimePicker)dialog.findViewById(R.id.tabbedDateTimePicker)).getDateTimeModel();
                            break;
                        case SingleSelect:
                            ListView listView = (ListView) dialog.findViewById(R.id.listView);
                            // With single choice mode, no checked row yields
                            // ListView.INVALID_POSITION (-1), so the callback must handle -1.
                            selectedValue = listView.getCheckedItemPosition();
                            break;
                        case MultiSelect:
                            selectedValue = multiSelectListView;
                            break;
                        case CustomView:
                            selectedValue = dialog; // handled by the caller class
                            break;
                        default:
                            break;
                    }
                    // The callback runs before dismiss, so it sees the dialog and its views still
                    // showing.
                    okCallback.callback(selectedValue);
                }

                // The dialog closes on every OK click, even when no callback was set.
                dialog.dismiss();
            }
        });

        // Cancel btn
        cancelBtn = (Button) dialog.findViewById(R.id.cancelBtn);
        cancelBtn.setText(cancelBtnText);
        cancelBtn.setTextColor(getSafeColor(context, leftBtnTxtColor));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(cancelCallback != null){
                    // The cancel callback receives the Dialog rather than any picker value.
                    cancelCallback.callback(dialog);
                }
                dialog.dismiss();
            }
        });

        // Customise modal layout depending on modal type
        switch (modalType) {
            // Each branch styles the buttons first with setCorners, then inflates its body into
            // containerView. The order matters because setCornerRadius later reshapes the
            // drawables that setCorners installs.
            case Error:
                setCorners(okBtn, Corner.Both, getSafeColor(context, rightBtnBgColor));
                cancelBtn.setVisibility(View.GONE);
                btnBorderSeparator.setVisibility(View.GONE);
                ((Activity) context).getLayoutInflater().inflate(R.layout.modal_error, containerView);
                // Looked up on the whole dialog, so exactly one msgTextView must exist in the
                // inflated layout.
                msgTextView = (TextView) dialog.findViewById(R.id.msgTextView);
                msgTextView.setText(msg);
                break;
            case Message:
                setCorners(cancelBtn, Corner.Left, getSafeColor(context, leftBtnBgColor));
                setCorners(okBtn, Corner.Right, getSafeColor(context, rightBtnBgColor));
                ((Activity) context).getLayoutInflater().inflate(R.layout.modal_message, containerView);
                msgTextView = (TextView) dialog.findViewById(R.id.msgTextView);
                msgTextView.setText(msg);
                break;
            // Warning reuses the error layout and the same single full-width OK button as Error.
            case Warning:
                setCorners(okBtn, Corner.Both, getSafeColor(context, rightBtnBgColor));
                cancelBtn.setVisibility(View.GONE);
                btnBorderSeparator.setVisibility(View.GONE);
                ((Activity) context).getLayoutInflater().inflate(R.layout.modal_error, containerView);
                msgTextView = (TextView) dialog.findViewById(R.id.msgTextView);
                msgTextView.setText(msg);
                break;
            // No body is inflated, so the dialog shows only the title and the two buttons.
            case Call:
                setCorners(cancelBtn, Corner.Left, getSafeColor(context, leftBtnBgColor));
                setCorners(okBtn, Corner.Right, getSafeColor(context, rightBtnBgColor));
                break;
            case SingleSelect:
                setCorners(cancelBtn, Corner.Left, getSafeColor(context, leftBtnBgColor));
                setCorners(okBtn, Corner.Right, getSafeColor(context, rightBtnBgColor));
                // inflate with a root returns that root, so initializeSingleSelect searches all of
                // containerView for R.id.listView.
                initializeSingleSelect(context, ((Activity) context).getLayoutInflater().inflate(R.layout.modal_single_select, containerView), singleSelectOptions, presetSelectedItemPosition);
                break;
            case MultiSelect:
                setCorners(cancelBtn, Corner.Left, getSafeColor(context, leftBtnBgColor));
                setCorners(okBtn, Corner.Right, getSafeColor(context, rightBtnBgColor));
                // The returned list is kept so the OK handler can hand it to the callback.
                multiSelectListView = initializeMultiSelect(context, ((Activity) context).getLayoutInflater().inflate(R.layout.modal_multiselect_view, containerView), filters, presetSelectedItemPositions);
                break;
            case DatePicker:
                setCorners(cancelBtn, Corner.Left, getSafeColor(context, leftBtnBgColor));
                setCorners(okBtn, Corner.Right, getSafeColor(context, rightBtnBgColor));
                ((Activity) context).getLayoutInflater().inflate(R.layout.modal_date_picker, containerView);
                DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.datePicker);
                Calendar calendar = Calendar.getInstance();
                // presetDate must be a Date here; null leaves the calendar at the current date and
                // time.
                if(presetDate != null)
                    calendar.setTime((Date)presetDate);
                // Calendar.MONTH is zero-based, as DatePicker.init expects, so it is passed
                // through unchanged. No change listener is attached.
                datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
                break;
            case TimePicker:
                setCorners(cancelBtn, Corner.Left, getSafeColor(context, leftBtnBgColor));
                setCorners(okBtn, Corner.Right, getSafeColor(context, rightBtnBgColor));
                ((Activity) context).getLayoutInflater().inflate(R.layout.modal_time_picker, containerView);
                TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.timePicker);
                Calendar currentTime = Calendar.getInstance();
                if(presetDate != null)
                    currentTime.setTime((Date) presetDate);
                // HOUR_OF_DAY gives 0 to 23, so a preset of 14:30 shows hour 14 and minute 30.
                timePicker.setCurrentHour(currentTime.get(Calendar.HOUR_OF_DAY));
                timePicker.setCurrentMinute(currentTime.get(Calendar.MINUTE));
                break;
            case HourPicker:
                setCorners(cancelBtn, Corner.Left, getSafeColor(context, leftBtnBgColor));
                setCorners(okBtn, Corner.Right, getSafeColor(context, rightBtnBgColor));
                ((Activity) context).getLayoutInflater().inflate(R.layout.modal_hour_minute_picker, containerView);

                // msg must be non-null here because equals is called on it; the message line is
                // shown only when it is non-empty.
                if (!msg.equals("")) {
                    TextView msgTextView = (TextView) dialog.findViewById(R.id.msgTextView);
                    msgTextView.setText(msg);
                    dialog.findViewById(R.id.msgTextView).setVisibility(View.VISIBLE);
                }
                HourMinutePicker hourPicker = (HourMinutePicker) dialog.findViewById(R.id.hourMinutePicker);
                hourPicker.setMinutePickerVisible(false);  // Hide minute number picker

                // presetDate must be an HourMinute or null; null starts the picker at hour 0.
                hourPicker.updateHour(presetDate != null? ((HourMinute) presetDate).getHour() : 0);
                break;
            case MinutePicker:
                setCorners(cancelBtn, Corner.Left, getSafeColor(context, leftBtnBgColor));
                setCorners(okBtn, Corner.Right, getSafeColor(context, rightBtnBgColor));
                ((Activity) context).getLayoutInflater().inflate(R.layout.modal_hour_minute_picker, containerView);

                if (!msg.equals("")) {
                    TextView msgTextView = (TextView) dialog.findViewById(R.id.msgTextView);
                    msgTextView.setText(msg);
                    dialog.findViewById(R.id.msgTextView).setVisibility(View.VISIBLE);
                }
                HourMinutePicker minutePicker = (HourMinutePicker) dialog.findViewById(R.id.hourMinutePicker);
                minutePicker.setHourPickerVisible(false); // Hide hour number picker
                minutePicker.updateMinute(presetDate != null? ((HourMinute) presetDate).getMinute() : 0);
                break;
            case HourMinutePicker:
                setCorners(cancelBtn, Corner.Left, getSafeColor(context, leftBtnBgColor));
                setCorners(okBtn, Corner.Right, getSafeColor(context, rightBtnBgColor));
                ((Activity) context).getLayoutInflater().inflate(R.layout.modal_hour_minute_picker, containerView);

                if (!msg.equals("")) {
                    TextView msgTextView = (TextView) dialog.findViewById(R.id.msgTextView);
                    msgTextView.setText(msg);
                    dialog.findViewById(R.id.msgTextView).setVisibility(View.VISIBLE);
                }

                // presetDate must be a non-null HourMinuteModalOptions, as its fields are read
                // without a null check. A null presetTimes starts the picker at 00:00.
                HourMinuteModalOptions options = (HourMinuteModalOptions)presetDate;
                HourMinutePicker hourMinutePicker = (HourMinutePicker) dialog.findViewById(R.id.hourMinutePicker);
                hourMinutePicker.setMinuteStep(options.step);
                hourMinutePicker.setMaxHour(options.maxHour);
                hourMinutePicker.updateHour(options.presetTimes != null? options.presetTimes.getHour() : 0);
                hourMinutePicker.updateMinute(options.presetTimes != null? options.presetTimes.getMinute() : 0);


                break;
            case DateTimePicker:
                // Inflates the same layout as DatePicker but shows only OK and does not initialise
                // the picker; the OK callback receives null for this type.
                setCorners(okBtn, Corner.Both, getSafeColor(context, rightBtnBgColor));
                cancelBtn.setVisibility(View.GONE);
                btnBorderSeparator.setVisibility(View.GONE);
                ((Activity) context).getLayoutInflater().inflate(R.layout.modal_date_picker, containerView);
                break;
            case TabbedDateTimePicker:
                setCorners(cancelBtn, Corner.Left, getSafeColor(context, leftBtnBgColor));
                setCorners(okBtn, Corner.Right, getSafeColor(context, rightBtnBgColor));
                ((Activity) context).getLayoutInflater().inflate(R.layout.modal_tabbed_dt_picker, containerView);
                // Replaces the body background with the header drawable for this type only.
                containerView.setBackground(context.getResources().getDrawable(R.drawable.modal_header));


                // presetDate must be a TabbedDateTimeModel; the listener is attached before the
                // model is applied.
                TabbedDateTimeModel timeModel = (TabbedDateTimeModel)presetDate;
                TabbedDateTimePicker tabbedDateTimePicker = (TabbedDateTimePicker)dialog.findViewById(R.id.tabbedDateTimePicker);
                tabbedDateTimePicker.setSleepTimePickerListener(sleepTimePickerListener);
                tabbedDateTimePicker.setDateTimeModel(timeModel);

                // The tab labels are fixed strings here rather than builder options.
                tabbedDateTimePicker.setStartLabel("Sleep Time");
                tabbedDateTimePicker.setEndLabel("Wake Time");

                break;
            case CustomView:
                // Both button texts must be non-null. With both empty, no buttons show. With only
                // cancel empty, OK spans the width. Otherwise both buttons show, even when the OK
                // text is empty. A customLayoutResId of -1, the builder default, leaves the body
                // empty.
                if(cancelBtnText.equals("") && okBtnText.equals("")){
                    setCorners(okBtn, Corner.Both, getSafeColor(context, rightBtnBgColor));
                    cancelBtn.setVisibility(View.GONE);
                    okBtn.setVisibility(View.GONE);
                    btnBorderSeparator.setVisibility(View.GONE);
                } else if(cancelBtnText.equals("")) {
                    setCorners(okBtn, Corner.Both, getSafeColor(context, rightBtnBgColor));
                    cancelBtn.setVisibility(View.GONE);
                    btnBorderSeparator.setVisibility(View.GONE);
                } else {
                    setCorners(cancelBtn, Corner.Left, getSafeColor(context, leftBtnBgColor));
                    setCorners(okBtn, Corner.Right, getSafeColor(context, rightBtnBgColor));
                }

                // Inflate the custom layout if one was provided
                if(customLayoutResId != -1)
                    ((Activity) context).getLayoutInflater().inflate(customLayoutResId, containerView);
                break;
        }

        // Any failure while rounding corners is printed and ignored, so the dialog still builds
        // with whatever radii were applied before the error.
        try {
            setCornerRadius(context, modalType);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Make dialog a bit smaller than the phone screen
        int screenWidth = getScreenWidth((Activity) context);
        // For example, a screen 1080 px wide gives a 918 px dialog; the height wraps its content.
        dialog.getWindow().setLayout((int) (screenWidth * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Resolves colorId as a colour resource. If the lookup throws, the argument is used as a
     * literal ARGB colour, so callers may pass either form.
     */
    private int getSafeColor(Context context, int colorId) {
        int color = 0;
        try {
            // Throws Resources.NotFoundException for an int that is no colour resource, such as a
            // packed ARGB value like 0xFFFF0000.
            color = context.getResources().getColor(colorId);
        } catch (Exception e) {
            color = colorId;
        }
        return color;
    }

    /**
     * Writes every shared style field at once; -1 for the radius or any colour means the default.
     * Because -1 is also opaque white as an ARGB int, literal white cannot be passed this way.
     */
    public static void setupStyle(EMDialogAnimType modAnimType, int bdRadius,
                                  int leftBtnBgColor, int leftBtnTxtColor,
                                  int rightBtnBgColor, int rightBtnTxtColor,
                                  int titleTxtColor, int titleBgColor,
                                  boolean displayBtnBorders) {

        modalAnimType = modAnimType;
        borderRadius = bdRadius == -1 ? 15 : bdRadius;
        EMDialog.leftBtnBgColor = leftBtnBgColor == -1 ? R.color.button_secondary_color : leftBtnBgColor;
        EMDialog.leftBtnTxtColor = leftBtnTxtColor == -1 ? R.color.white : leftBtnTxtColor;
        EMDialog.rightBtnBgColor = rightBtnBgColor == -1 ? R.color.button_primary_color : rightBtnBgColor;
        EMDialog.rightBtnTxtColor = rightBtnTxtColor == -1 ? R.color.white : rightBtnTxtColor;
        EMDialog.titleTextColor = titleTxtColor == -1 ? R.color.white : titleTxtColor;
        EMDialog.titleBgColor = titleBgColor == -1 ? R.color.button_primary_color : titleBgColor;

        EMDialog.showBtnBorders = displayBtnBorders;
    }

    /**
     * Shorthand that also resets the animation to Glide, the radius to 15dp, both button labels to
     * white, and hides button borders.
     */
    public static void setupStyle(int leftBtnBgColor, int rightBtnBgColor, int titleTxtColor, int titleBgColor) {
        setupStyle(EMDialogAnimType.Glide, -1, leftBtnBgColor, R.color.white, rightBtnBgColor, R.color.white, titleTxtColor, titleBgColor, false);
    }

    /**
     * Like the full overload, but button label colours are forced to white and borders are hidden.
     */
    public static void setupStyle(EMDialogAnimType modAnimType, int bdRadius,
                                  int leftBtnBgColor, int rightBtnBgColor,
                                  int titleTxtColor, int titleBgColor) {
        setupStyle(modAnimType, bdRadius, leftBtnBgColor, R.color.white, rightBtnBgColor, R.color.white, titleTxtColor, titleBgColor, false);
    }

    /**
     * Collects optional style values; fields left null fall back to defaults when build() runs.
     */
    public static class EMDialogStyleBuilder {
        private EMDialogAnimType animType;
        private Integer borderRadius;
        private Integer leftBtnBgColor;
        private Integer leftBtnTxtColor;
        private Integer rightBtnBgColor;
        private Integer rightBtnTxtColor;
        private Integer titleTextColor;
        private Integer titleBgColor;
        /**
         * A primitive, so a builder that never calls setShowBtnBorders turns borders off when it
         * builds.
         */
        private boolean showBtnBorders;

        public EMDialogStyleBuilder() { }

        public EMDialogStyleBuilder setAnimType(EMDialogAnimType animType) {
            this.animType = animType;
            return this;
        }

        public EMDialogStyleBuilder setBorderRadius(Integer borderRadius) {
            this.borderRadius = borderRadius;
            return this;
        }

        public EMDialogStyleBuilder setLeftBtnBgColor(Integer leftBtnBgColor) {
            this.leftBtnBgColor = leftBtnBgColor;
            return this;
        }

        public EMDialogStyleBuilder setLeftBtnTxtColor(Integer leftBtnTxtColor) {
            this.leftBtnTxtColor = leftBtnTxtColor;
            return this;
        }

        /**
         * The label colour is stored as the text colour, matching setLeftBtnTxtColor.
         */
        public EMDialogStyleBuilder setLeftButtonColors(Integer bgColor, Integer labelColor) {
            this.leftBtnBgColor = bgColor;
            this.leftBtnTxtColor = labelColor;
            return this;
        }

        public EMDialogStyleBuilder setRightBtnBgColor(Integer rightBtnBgColor) {
            this.rightBtnBgColor = rightBtnBgColor;
            return this;
        }

        public EMDialogStyleBuilder setRightBtnTxtColor(Integer rightBtnTxtColor) {
            this.rightBtnTxtColor = rightBtnTxtColor;
            return this;
        }

        public EMDialogStyleBuilder setRightButtonColors(Integer bgColor, Integer labelColor) {
            this.rightBtnBgColor = bgColor;
            this.rightBtnTxtColor = labelColor;
            return this;
        }

        public EMDialogStyleBuilder setTitleTextColor(Integer titleTextColor) {
            this.titleTextColor = titleTextColor;
            return this;
        }
        public EMDialogStyleBuilder setTitleBgColor(Integer titleBgColor) {
            this.titleBgColor = titleBgColor;
            return this;
        }

        public EMDialogStyleBuilder setTitleColors(Integer bgColor, Integer labelColor) {
            this.titleBgColor = bgColor;
            this.titleTextColor = labelColor;
            return this;
        }

        public EMDialogStyleBuilder setShowBtnBorders(boolean showBtnBorders) {
            this.showBtnBorders = showBtnBorders;
            return this;
        }

        /**
         * Creates nothing: it overwrites every shared static, so any option not set on this
         * builder is reset to its default for all dialogs built later.
         */
        public void build() {
            modalAnimType = this.animType != null ? this.animType : EMDialogAnimType.Glide;
            EMDialog.borderRadius = this.borderRadius != null ? this.borderRadius : 15;
            EMDialog.leftBtnBgColor = this.leftBtnBgColor != null ? this.leftBtnBgColor : R.color.button_secondary_color;
            EMDialog.leftBtnTxtColor = this.leftBtnTxtColor != null ? this.leftBtnTxtColor : R.color.white;
            EMDialog.rightBtnBgColor = this.rightBtnBgColor != null ? this.rightBtnBgColor : R.color.button_primary_color;
            EMDialog.rightBtnTxtColor = this.rightBtnTxtColor != null ? this.rightBtnTxtColor : R.color.white;
            EMDialog.titleTextColor = this.titleTextColor != null ? this.titleTextColor : R.color.white;
            EMDialog.titleBgColor = this.titleBgColor != null ? this.titleBgColor : R.color.button_primary_color;
            EMDialog.showBtnBorders = this.showBtnBorders;
        }
    }

    /**
     * Returns the current pixel width of the default display, which follows the device's present
     * orientation.
     */
    public static int getScreenWidth(Activity context) {
        Point size = new Point();
        context.getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }

    /********* DIALOG DISPLAY METHODS *********/

    private void setCornerRadius(Context context, ModalType modalType) {
        // Converts the shared dp radius to pixels once; every array below uses this value or 0.
        int radius = EMDrawingUtils.dpToPx(context, borderRadius);

        // Only the first four of the eight values are non-zero, rounding the title's top corner
        // pairs and leaving its bottom square.
        float[] toprRadius = new float[]{radius, radius, radius, radius, 0, 0, 0, 0};
        EMDrawingUtils.setDrawableLayerRadii(titleTextView.getBackground(), R.id.background, toprRadius);
        handleBgShadow(titleTextView.getBackground(), toprRadius);

        float[] bodyRadius = new float[]{0, 0, 0, 0, radius, radius, radius, radius};
        EMDrawingUtils.setDrawableLayerRadii(btnContainer.getBackground(), R.id.background, bodyRadius);
        handleBgShadow(btnContainer.getBackground(), bodyRadius);

        float[] leftBtnRadius;
        float[] rightBtnRadius;

        // These types give OK all four closing radius values and leave the cancel drawable's radii
        // as setCorners installed them. The remaining types split the closing corners between OK
        // (values 4 to 5) and cancel (values 6 to 7), even where cancel is hidden.
        if (modalType == ModalType.Error || modalType == ModalType.Warning || modalType == ModalType.DatePicker || modalType == ModalType.CustomView|| modalType == ModalType.HourMinutePicker || modalType == ModalType.HourPicker || modalType == ModalType.MinutePicker) {
            rightBtnRadius = new float[]{0, 0, 0, 0, radius, radius, radius, radius};
        } else {
            rightBtnRadius = new float[]{0, 0, 0, 0, radius, radius, 0, 0};
            leftBtnRadius = new float[]{0, 0, 0, 0, 0, 0, radius, radius};
            EMDrawingUtils.setDrawableLayerRadii(cancelBtn.getBackground(), R.id.background, leftBtnRadius);
            handleBgShadow(cancelBtn.getBackground(), leftBtnRadius);
        }

        // For CustomView the OK drawable keeps the radii from its resource, whichever branch of
        // the button setup ran.
        if(modalType != ModalType.CustomView){
            EMDrawingUtils.setDrawableLayerRadii(okBtn.getBackground(), R.id.background, rightBtnRadius);
            handleBgShadow(okBtn.getBackground(), rightBtnRadius);
        }
    }

    /**
     * setBackgroundResource installs a fresh drawable, so its background layer is recoloured right
     * after. Any earlier radius changes on that view are lost.
     */
    private void setCorners(TextView view, Corner corner, int color) {
        switch (corner) {
            case Right:
                view.setBackgroundResource(R.drawable.rounded_corner_bottom_right);
                break;
            case Left:
                view.setBackgroundResource(R.drawable.rounded_corner_bottom_left);
                break;
            case Both:
                view.setBackgroundResource(R.drawable.modal_footer);
                break;
        }

        // Apply color
        EMDrawingUtils.setDrawableLayerColor(view.getBackground(), R.id.background, color);
    }

    /**
     * Keeps shadows concentric with rounded corners: each positive radius grows by 15, and zero
     * radii stay zero. For example, {0,0,0,0,30,30,30,30} becomes {0,0,0,0,45,45,45,45} on all
     * eight shadow layers.
     */
    public void handleBgShadow(Drawable background_drawable, float[] radii) {
        int shadowPadding = 15;
        float[] shadowRadius = new float[radii.length];
        int index = 0;
        for (float radius : radii) {
            // Unset entries keep Java's default 0, so square corners stay square in the shadow
            // too.
            if (radius > 0)
                shadowRadius[index] = radius + shadowPadding;
            index++;
        }

        // The background must be a layered drawable containing all eight shadow ids; a missing
        // layer is left to EMDrawingUtils to handle.
        EMDrawingUtils.setDrawableLayerRadii(background_drawable, R.id.background_shadow0, shadowRadius);
        EMDrawingUtils.setDrawableLayerRadii(background_drawable, R.id.background_shadow1, shadowRadius);
        EMDrawingUtils.setDrawableLayerRadii(background_drawable, R.id.background_shadow2, shadowRadius);
        EMDrawingUtils.setDrawableLayerRadii(background_drawable, R.id.background_shadow3, shadowRadius);
        EMDrawingUtils.setDrawableLayerRadii(background_drawable, R.id.background_shadow4, shadowRadius);
        EMDrawingUtils.setDrawableLayerRadii(background_drawable, R.id.background_shadow5, shadowRadius);
        EMDrawingUtils.setDrawableLayerRadii(background_drawable, R.id.background_shadow6, shadowRadius);
        EMDrawingUtils.setDrawableLayerRadii(background_drawable, R.id.background_shadow7, shadowRadius);
    }

    public ArrayAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(ArrayAdapter adapter) {
        this.adapter = adapter;
    }


    /**
     * Exposes the live Dialog, which is created in the constructor and is therefore never null
     * after build().
     */
    public Dialog getDialog() {
        return dialog;
    }

    public void show() {
        dialog.show();
    }


    /**
     * Called before the new Dialog exists, so at most one EMModal-held dialog stays visible; a
     * dialog that is not showing is left alone.
     */
    private void handleOverlappedDialogs() {
        if (EMModal.modal.getDialog() != null && EMModal.modal.getDialog().isShowing())
            EMModal.modal.getDialog().dismiss();
    }

    /**
     * options must be non-null because its fields are read directly. A caller-supplied adapter
     * wins over building a simple single-choice adapter from selectOptions.
     */
    private void initializeSingleSelect(Context context, View contentView, SingleSelectOptions options, int emItemselected) {

        ListView listView = (ListView) contentView.findViewById(R.id.listView);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ArrayAdapter<String> arrayAdapter = options.arrayAdapter != null ? options.arrayAdapter : new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, options.selectOptions);
        listView.setAdapter(arrayAdapter);
        // The preset position defaults to -1 when no select options were given.
        listView.setItemChecked(emItemselected, true);
    }

    /**
     * Always builds a multiple-choice adapter from filters; an empty list gives an empty,
     * checkable list.
     */
    private ListView initializeMultiSelect(Context context, View contentView, List<String> filters, List<Integer> emitemsselected) {

        ListView listView = (ListView) contentView.findViewById(R.id.listView);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, filters);
        listView.setAdapter(arrayAdapter);
        // Each preset position is checked in turn; a duplicate position just checks the same row
        // again.
        for (Integer item : emitemsselected) {
            listView.setItemChecked(item, true);
        }
        return listView;
    }

    /**
     * Holds per-dialog settings; only setOkBtnColors and setCancelBtnColors reach outside it and
     * change the shared statics.
     */
    public static class EMDialogBuilder {

        private Context context;
        private String title, msg, okBtnText, cancelBtnText;
        private Integer titleColor;
        private Callback okCallback, cancelCallback;
        private ModalType modalType;
        /**
         * -1 means no custom layout; the constructor inflates one for CustomView only when this
         * differs.
         */
        private int customLayoutResId = -1;
        /**
         * Its required type follows modalType: Date for DatePicker and TimePicker, HourMinute for
         * HourPicker and MinutePicker, HourMinuteModalOptions for HourMinutePicker,
         * TabbedDateTimeModel for TabbedDateTimePicker.
         */
        private Object presetDate;
        private SingleSelectOptions singleSelectOptions;
        private MultiSelectOptions multiSelectOptions;
        private SleepTimePickerListener sleepTimePickerListener;

        /**
         * Leaves modalType null, so setModalType must be called before build().
         */
        public EMDialogBuilder(Context ctx) {
            this.context = ctx;
        }

        public EMDialogBuilder(Context ctx, ModalType model) {
            this.context = ctx;
            this.modalType = model;
        }

        public EMDialogBuilder setModalType(ModalType model) {
            this.modalType = model;
            return this;
        }

        public EMDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Applies to this dialog only and may be a resource id or a literal colour, since it goes
         * through getSafeColor.
         */
        public EMDialogBuilder setTitleColor(Integer colorId) {
            this.titleColor = colorId;
            return this;
        }

        public EMDialogBuilder setSingleSelectOptions(SingleSelectOptions options) {
            this.singleSelectOptions = options;
            return this;
        }

        public EMDialogBuilder setMultiSelectOptions(MultiSelectOptions options) {
            this.multiSelectOptions = options;
            return this;
        }

        public EMDialogBuilder setMsg(String msg) {
            this.msg = msg;
            return this;
        }

        public EMDialogBuilder setOkBtnText(String text) {
            this.okBtnText = text;
            return this;
        }

        public EMDialogBuilder setCancelBtnText(String text) {
            this.cancelBtnText = text;
            return this;
        }

        public EMDialogBuilder setOkCallback(Callback callback) {
            this.okCallback = callback;
            return this;
        }

        public EMDialogBuilder setCancelCallback(Callback callback) {
            this.cancelCallback = callback;
            return this;
        }

        public EMDialogBuilder setupOkButton(String text, Callback callback) {
            this.okBtnText = text;
            this.okCallback = callback;
            return this;
        }

        public EMDialogBuilder setupCancelBtn(String text, Callback callback) {
            this.cancelBtnText = text;
            this.cancelCallback = callback;
            return this;
        }

        public EMDialogBuilder setCustomLayout(int resId) {
            this.customLayoutResId = resId;
            return this;
        }

        public EMDialogBuilder setPresetDate(Object presetDate) {
            this.presetDate = presetDate;
            return this;
        }

        /**
         * Constructs the whole dialog now, including dismissing any showing EMModal dialog, but
         * does not show it; call show() on the result.
         */
        public EMDialog build() {
            return new EMDialog(this);
        }

        /**
         * Returns void, so it ends a call chain; the listener is used only by
         * TabbedDateTimePicker.
         */
        public void setSleepTimePickerListener(SleepTimePickerListener sleepTimePickerListener) {
            this.sleepTimePickerListener = sleepTimePickerListener;
        }

        /**
         * Writes the shared statics, so the colours stay in effect for every later dialog until
         * changed. They must be set before build() to affect this one.
         */
        public EMDialogBuilder setOkBtnColors(int bgColor, int labelColor) {
            EMDialog.rightBtnBgColor = bgColor;
            EMDialog.rightBtnTxtColor = labelColor;
            return this;
        }

        /**
         * Same shared-state rule as setOkBtnColors, applied to the left cancel button's background
         * and label.
         */
        public EMDialogBuilder setCancelBtnColors(int bgColor, int labelColor) {
            EMDialog.leftBtnBgColor = bgColor;
            EMDialog.leftBtnTxtColor = labelColor;
            return this;
        }
    }

}
