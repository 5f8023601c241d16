/*
 * Builds and shows modal dialogs through static helpers. Some helpers use plain platform Dialogs
 * and AlertDialogs for messages, dates, call confirmation, multi-select and state pickers. The
 * rest forward to the shared RoundedModal in modal, whose showModal builds a themed dialog: it
 * closes the shared instance's previous dialog, picks a theme, wires the ok and cancel buttons,
 * inflates content for the modal type, rounds the corners, then sizes and optionally shows the
 * dialog. setModalAttributes swaps that shared instance for one with other colors, radius and
 * animation. MultiSelectAdapter keeps an optional select-all row in step with the other rows by
 * changing the same CheckableItem list that the done callback receives.
 */
package com.fenlavo.emoba.widgets.modals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.delegates.Callback;
import com.fenlavo.emoba.delegates.MultiSelectCallback;
import com.fenlavo.emoba.models.CheckableItem;
import com.fenlavo.emoba.utils.EMDrawingUtils;
import com.fenlavo.emoba.utils.EMIntentUtils;
import com.fenlavo.emoba.widgets.hourminutepicker.HourMinute;
import com.fenlavo.emoba.widgets.hourminutepicker.HourMinutePicker;
import com.fenlavo.emoba.widgets.modals.enums.EMDialogAnimType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EMModal {

    private static int multiSelectDataLength;
    private static boolean selectAll = true;
    /**
     * Filled by showStatePicker for the chosen type and read later by its item listener, at click
     * time, to map the clicked position to a label.
     */
    private static String[] statesPickerData;
    /**
     * Read by RoundedModal.showModal to show or hide the top border and separator of the button
     * row in every rounded modal; false hides both.
     */
    private static boolean showBtnBorders = false;
    /**
     * Label that marks the select-all row. The adapter finds that row by comparing labels, so a
     * caller item with exactly this label is also treated as the select-all row.
     */
    static private final String SELECT_ALL = "Select All";

    /**
     * Shared instance that every static rounded helper below calls; setModalAttributes replaces it
     * rather than editing it.
     */
    public static RoundedModal modal = new RoundedModal();

    /**
     * Chooses which content layout RoundedModal inflates, whether one or two buttons show, and
     * what the ok callback receives.
     */
    public enum ModalType {
        Error, Message, DatePicker, Call, CustomView, DateTimePicker, TimePicker, HourMinutePicker, MinutePicker, HourPicker, SingleSelect, Warning
    }
    /**
     * Chooses which bottom corners a button background drawable has rounded in setCorners.
     */
    public enum Corner {
        Both, Right, Left
    }
    /**
     * Chooses which string array resource showStatePicker lists.
     */
    public enum StatePickerType {
        States, CanadianProvinces, USTerritories, StatesAndProvincesAndTerritories, StatesAndProvinces
    }

    /**
     * Same message dialog without an ok action; ok only dismisses.
     */
    public static Dialog showMsgDialog(Context context, String title, String msg) {
        return showMsgDialog(context, title, msg, null);
    }

    /**
     * Shows a plain Dialog with only an ok button; the cancel button in the layout is hidden. The
     * ok action, when given, receives null and runs before the dismiss. The returned dialog is
     * already showing.
     */
    public static Dialog showMsgDialog(Context context, String title, String msg, final Callback okClickAction) {
        final Dialog modal = new Dialog(context);
        int layout= R.layout.modal_content_view;
        modal.setContentView(layout);

        TextView content = (TextView) modal.findViewById(R.id.contentTextView);
        content.setText(msg);
        // Lets a long message scroll inside its TextView instead of being cut off.
        content.setMovementMethod(ScrollingMovementMethod.getInstance());

        View okBtn = modal.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (okClickAction != null) {
                    okClickAction.callback(null);
                }
                modal.dismiss();
            }
        });

        View cancelBtn = modal.findViewById(R.id.cancelBtn);
        cancelBtn.setVisibility(View.GONE);

        modal.setTitle(title);
        modal.show();
        return modal;
    }

    /**
     * The positive button's listener is empty because AlertDialog closes itself after a button
     * click; the dialog is returned already shown.
     */
    public static AlertDialog showAlert(Context context, String title, String msg) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
        return dialog;
    }

    /**
     * Opens on today's date. On ok, it turns the picker's year, month and day into a Date and
     * passes it to the callback before dismissing.
     */
    public static Dialog showDateDialog(Context context, final Callback okClickCallback) {
        final Dialog modal = new Dialog(context);
        int layout = R.layout.modal_date;

        modal.setContentView(layout);
        modal.setTitle("Choose date");

        final DatePicker dp = (DatePicker) modal.findViewById(R.id.datePicker);

        Calendar calendar = Calendar.getInstance();
        // Month is zero-based in both Calendar and DatePicker, so it passes straight through; the
        // null listener means no change events.
        dp.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), null);

        Button okBtn = (Button) modal.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int day = dp.getDayOfMonth();
                int month = dp.getMonth();
                int year = dp.getYear();

                // cal.set(year, month, day) keeps the current time of day. For example, choosing 5
                // March at 14:30 yields 5 March 14:30 with the current seconds and milliseconds.
                Calendar cal = Calendar.getInstance();
                cal.set(year, month, day);
                Date date = cal.getTime();
                if (okClickCallback != null) {
                    okClickCallback.callback(date);
                }
                modal.dismiss();
            }
        });

        modal.show();
        return modal;
    }

    /**
     * The title shows the display text, while the positive button passes the raw phoneNo to
     * EMIntentUtils.showPhone; cancel only closes the dialog.
     */
    public static AlertDialog showCallConfirmationDialog(final Context context, final String phoneNo, String phoneNoWithDisplayText) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(phoneNoWithDisplayText)
                .setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EMIntentUtils.showPhone(context, phoneNo);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
        return dialog;
    }

    public static AlertDialog showMultiSelectPicker(final Context context, final ArrayList<CheckableItem> multiSelectData, final MultiSelectCallback doneCallback) {
        // Default title "Select Options" and no select-all row.
        return showMultiSelectPicker(context, multiSelectData, "Select Options", false, doneCallback);
    }

    public static AlertDialog showMultiSelectPicker(final Context context, final ArrayList<CheckableItem> multiSelectData, String title, boolean addSelectAllField, final MultiSelectCallback doneCallback) {
        if(addSelectAllField) {
            // Inserts into the caller's list in place, at index 0, checked only if every item is
            // already checked. The done callback gets this entry first, and passing the same list
            // again inserts another one.
            boolean allChecked = true;
            for (CheckableItem item : multiSelectData) {
                if (!item.isChecked) {
                    allChecked = false;
                }
            }
            multiSelectData.add(0, new CheckableItem(SELECT_ALL, allChecked));
        }
        // The positive button hands back the very list whose isChecked flags the adapter changed
        // in place while the user tapped. Cancel does not undo those changes.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(R.layout.modal_multiselect_view)
                .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doneCallback.callback(multiSelectData);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //Do nothing
                    }
                })
                .create();

        // The layout given to setView is inflated when the dialog is created on show, so the list
        // lookup in initializeMultiSelectListView must come after this call.
        dialog.show();

        initializeMultiSelectListView(context, dialog, multiSelectData, addSelectAllField);
        return dialog;
    }

    private static void initializeMultiSelectListView(Context context, AlertDialog dialog, ArrayList<CheckableItem> multiSelectData, boolean addSelectAll) {
        // find the list view and set its adapter
        ListView checkableList = (ListView) dialog.findViewById(R.id.listView);
        final ArrayList<CheckableItem> multiSelectDataList = multiSelectData;
        MultiSelectAdapter adapter = new MultiSelectAdapter(context, R.layout.item_row_multiselect_checkable, multiSelectDataList, checkableList);
        // The adapter's own select-all label starts null; without this call, no row would be
        // treated as the select-all row.
        adapter.setSelectAllText(SELECT_ALL);
        checkableList.setAdapter(adapter);
    }

    /**
     * Writes the chosen label into editText, with no callback.
     */
    public static AlertDialog showStatePicker(Context context, StatePickerType type, String title, final EditText editText, String initValue) {
        return showStatePicker(context, type, title, editText, null, initValue);
    }

    /**
     * Reports the chosen label to the callback, with no EditText.
     */
    public static AlertDialog showStatePicker(Context context, StatePickerType type, String title, final Callback onItemSelected, String initValue) {
        return showStatePicker(context, type, title, null, onItemSelected, initValue);
    }

    /**
     * Lists the string array for the given type with initValue preselected. A click writes the
     * label into editText unless the label is one of the section headers; onItemSelected receives
     * the clicked label in both cases. Every click then closes the dialog.
     */
    public static AlertDialog showStatePicker(Context context,
                                              StatePickerType type,
                                              String title,
                                              final EditText editText,
                                              final Callback onItemSelected,
                                              String initValue) {

        // Section header rows inside the combined arrays. A click on one never changes editText.
        final List<String> invalidValues = new ArrayList<String>();
        invalidValues.add("-- US States --");
        invalidValues.add("-- Canadian Provinces --");
        invalidValues.add("-- US Territories --");

        int itemsId = R.array.states;

        switch (type) {
            case States:
                itemsId = R.array.states;
                statesPickerData = context.getResources().getStringArray(R.array.states);
                break;
            case CanadianProvinces:
                itemsId = R.array.canadian_provinces;
                statesPickerData = context.getResources().getStringArray(R.array.canadian_provinces);
                break;
            case USTerritories:
                itemsId = R.array.us_territories;
                statesPickerData = context.getResources().getStringArray(R.array.us_territories);
                break;
            case StatesAndProvinces:
                itemsId = R.array.states_and_provinces;
                statesPickerData = context.getResources().getStringArray(R.array.states_and_provinces);
                break;
            case StatesAndProvincesAndTerritories:
                itemsId = R.array.states_and_provinces_and_territories;
                statesPickerData = context.getResources().getStringArray(R.array.states_and_provinces_and_territories);
                break;
            default:
                break;
        }

        // indexOf gives -1 when initValue is null or not in the array, and the list then opens on
        // the first item. For example, an initValue at index 5 opens with item 5 checked.
        List<String> statesDataAsList = new ArrayList<String>(Arrays.asList(statesPickerData));
        int checkedItem = statesDataAsList.indexOf(initValue);
        if (checkedItem == -1) {
            checkedItem = 0;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // title must not be null, since equals is called on it; an empty title becomes "Choose a
        // state".
        builder.setTitle(title.equals("") ? "Choose a state" : title)
                .setSingleChoiceItems(itemsId, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!invalidValues.contains(statesPickerData[which])) {
                            if (editText != null) {
                                editText.setText(statesPickerData[which]);
                            }
                            if (onItemSelected != null) {
                                onItemSelected.callback(statesPickerData[which]);
                            }
                        } else {
                            if (onItemSelected != null) {
                                onItemSelected.callback(statesPickerData[which]);
                            }
                        }
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        // The negative button is added to the built dialog with the literal text "CANCEL"; the
        // dialog closes itself after the click.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Clicked Cancel, Do nothing
            }
        });

        dialog.show();
        return dialog;
    }
    /**
     * A Call rounded modal has a two-button footer. Ok opens EMIntentUtils.showPhone with the raw
     * number, cancel has no action, and the empty message is never displayed because the Call type
     * inflates no content.
     */
    public static RoundedModal showCallConfirmationModal(
            final Context context,
            final String phoneNo,
            String phoneNoWithDisplayText) {
        return modal.showModal(context, EMModal.ModalType.Call,
                phoneNoWithDisplayText, "", "Call", "Cancel", -1, null, null, -1,
                new Callback() {
                    @Override
                    public void callback(Object result) {
                        EMIntentUtils.showPhone(context, phoneNo);
                    }
                }, null, true);
    }

    public static RoundedModal showModal(Context context, ModalType modalType, String title, String msg) {
        // The ok and cancel buttons only dismiss; pickerListData is null, so a SingleSelect type
        // shows an empty list.
        return modal.showModal(context, modalType, title, msg, "OK", "CANCEL", -1, null, null, -1, null, null, true);
    }
    public static RoundedModal showModal(Context context, ModalType modalType, String title, String msg, Callback okOnClickCallback, Callback cancelOnClickCallback) {
        return modal.showModal(context, modalType, title, msg, "OK", "CANCEL", -1, null, null, -1, okOnClickCallback, cancelOnClickCallback, true);
    }
    public static RoundedModal showModal(Context context, ModalType modalType, String title, String msg, String okBtnTitle, String cancelBtnTitle, Callback okOnClickCallback, Callback cancelOnClickCallback) {
        return modal.showModal(context, modalType, title, msg, okBtnTitle, cancelBtnTitle, -1, null, null, -1, okOnClickCallback, cancelOnClickCallback, true);
    }
    public static RoundedModal showDateModal(Context context, Callback okOnClickCallback) {
        // defaultValue is null, so the picker opens on today; the ok callback receives the
        // DatePicker view.
        return modal.showModal(context, EMModal.ModalType.DatePicker, "Choose date", "", "DONE", "CANCEL", -1, null, null, -1, okOnClickCallback, null, true);
    }
    public static RoundedModal showDateModal(Context context, Date defaultDate, Callback okOnClickCallback) {
        // defaultDate seeds the picker's year, month and day.
        return modal.showModal(context, EMModal.ModalType.DatePicker, "Choose date", "", "DONE", "CANCEL", -1, defaultDate, null, -1, okOnClickCallback, null, true);
    }
    public static RoundedModal showTimeModal(Context context, Callback okOnClickCallback) {
        // Opens on the current time; the ok callback receives the TimePicker view.
        return modal.showModal(context, EMModal.ModalType.TimePicker, "Choose time", "", "DONE", "CANCEL", -1, null, null, -1, okOnClickCallback, null, true);
    }
    public static RoundedModal showTimeModal(Context context, Date defaultDate, Callback okOnClickCallback) {
        // Only the hour and minute of defaultDate are used.
        return modal.showModal(context, EMModal.ModalType.TimePicker, "Choose time", "", "DONE", "CANCEL", -1, defaultDate, null, -1, okOnClickCallback, null, true);
    }
    public static RoundedModal showHourMinuteModal(Context context, String title, String msg, HourMinute defaultHourMinute, Callback okOnClickCallback, boolean showDialog) {
        // The cancel title is empty because the HourMinutePicker type hides cancel. With
        // showDialog false the dialog is built but not shown, and the caller can show it through
        // getDialog.
        return modal.showModal(context, EMModal.ModalType.HourMinutePicker, title, msg, "DONE", "", -1, defaultHourMinute, null, -1, okOnClickCallback, null, showDialog);
    }
    public static RoundedModal showMinuteModal(Context context, String title, String msg, HourMinute defaultHourMinute, Callback okOnClickCallback, boolean showDialog) {
        // Only the minute wheel is visible; defaultHourMinute supplies its start minute.
        return modal.showModal(context, EMModal.ModalType.MinutePicker, title, msg, "DONE", "", -1, defaultHourMinute, null, -1, okOnClickCallback, null, showDialog);
    }
    public static RoundedModal showHourModal(Context context, String title, String msg, HourMinute defaultHourMinute, Callback okOnClickCallback, boolean showDialog) {
        // Only the hour wheel is visible; defaultHourMinute supplies its start hour.
        return modal.showModal(context, EMModal.ModalType.HourPicker, title, msg, "DONE", "", -1, defaultHourMinute, null, -1, okOnClickCallback, null, showDialog);
    }
    public static RoundedModal showCustomModal(Context context, int viewId, String title, String msg, String okBtnTitle, Date defaultDate, Callback okOnClickCallback) {
        // Uses ModalType.TimePicker, so the content is the time-picker layout seeded from
        // defaultDate, viewId is not inflated, and the ok callback receives the TimePicker view.
        return modal.showModal(context, EMModal.ModalType.TimePicker, title, msg, okBtnTitle, "", viewId, defaultDate, null, -1, okOnClickCallback, null, true);
    }
    public static RoundedModal showCustomModal(Context context, int viewId, String title, String msg, String okBtnTitle, String cancelBtnTitle, Callback cancelOnClickCallback) {
        // No ok callback, so ok only dismisses; cancelOnClickCallback gets null on cancel.
        return modal.showModal(context, EMModal.ModalType.CustomView, title, msg, okBtnTitle, cancelBtnTitle, viewId, null, null, -1, null, cancelOnClickCallback, true);
    }
    public static RoundedModal showCustomModal(Context context, int viewId, String title, String msg, String okBtnTitle, String cancelBtnTitle, Callback okOnClickCallback, Callback cancelOnClickCallback) {
        // The ok callback receives the Dialog itself, so the caller can find views inside the
        // inflated viewId layout.
        return modal.showModal(context, EMModal.ModalType.CustomView, title, msg, okBtnTitle, cancelBtnTitle, viewId, null, null, -1, okOnClickCallback, cancelOnClickCallback, true);
    }
    public static RoundedModal showCustomModal(Context context, int viewId, String title, String msg, String okBtnTitle, String cancelBtnTitle, Callback okOnClickCallback, Callback cancelOnClickCallback, boolean showDialog) {
        return modal.showModal(context, EMModal.ModalType.CustomView, title, msg, okBtnTitle, cancelBtnTitle, viewId, null, null, -1, okOnClickCallback, cancelOnClickCallback, showDialog);
    }

    /**
     * Each -1 argument falls back to the RoundedModal default. A dialog still showing from the
     * replaced instance is no longer checked by handleOverlappedDialogs, which looks at the new
     * instance.
     */
    public static void setModalAttributes(EMDialogAnimType modalAnimType, int borderRadius, int leftBtnColor, int rightBtnColor, int titleTextColor, int titleBgColor) {
        modal = new RoundedModal(modalAnimType, borderRadius, leftBtnColor, rightBtnColor, titleTextColor, titleBgColor);
    }

    /**
     * Holds style settings and the views of the dialog it last built. Each showModal call
     * overwrites every view field, so they always belong to the latest dialog.
     */
    public static class RoundedModal {
        public EMDialogAnimType modalAnimType = EMDialogAnimType.Glide;
        /**
         * Recomputed from modalAnimType in each showModal call, so a value assigned directly is
         * overwritten.
         */
        public int dialogThemeResId = R.style.GlideDialogTheme;

        /**
         * These four color fields hold color resource ids, not color values; showModal resolves
         * them through getResources().getColor.
         */
        public int leftBtnColor = R.color.button_secondary_color;
        public int rightBtnColor = R.color.button_primary_color;
        public int titleTextColor = R.color.white;
        public int titleBgColor = R.color.button_primary_color;
        /**
         * In dp; setCornerRadius converts it with EMDrawingUtils.dpToPx.
         */
        public int borderRadius = 15;

        /**
         * The last dialog built; null before the first showModal call.
         */
        private Dialog d;
        private LinearLayout containerView;
        private LinearLayout btnContainer;
        private LinearLayout modalView;
        private TextView msgTextView;
        private TextView titleTextView;
        private TextView okBtn;
        private TextView cancelBtn;
        private View btnBorderTop;
        private View btnBorderSeparator;


        public RoundedModal() {}

        public RoundedModal(int leftBtnColor, int rightBtnColor, int titleTextColor, int titleBgColor) {
            // Uses the Glide animation and passes -1 so the radius falls back to 15.
            this(EMDialogAnimType.Glide, -1, leftBtnColor, rightBtnColor, titleTextColor, titleBgColor);
        }

        /**
         * -1 in any int argument selects that field's default. For example, (Bounce, -1, -1,
         * someColorRes, -1, -1) gives radius 15, the default left color, and someColorRes for the
         * right button. modalAnimType is stored as given, so a null makes the switch in showModal
         * throw.
         */
        public RoundedModal(EMDialogAnimType modalAnimType, int borderRadius, int leftBtnColor, int rightBtnColor, int titleTextColor, int titleBgColor) {
            this.modalAnimType = modalAnimType;
            this.borderRadius = borderRadius == -1 ? 15 : borderRadius;
            this.leftBtnColor = leftBtnColor == -1 ? R.color.button_secondary_color : leftBtnColor;
            this.rightBtnColor = rightBtnColor == -1 ? R.color.button_primary_color : rightBtnColor;
            this.titleTextColor = titleTextColor == -1 ? R.color.white : titleTextColor;
            this.titleBgColor = titleBgColor == -1 ? R.color.button_primary_color : titleBgColor;
        }

        /**
         * context must be an Activity, because layouts are inflated and the screen width is read
         * through that cast. msg must be non-null for the hour and minute types, which call equals
         * on it. defaultValue must be a Date for the time and date types and a HourMinute for the
         * hour and minute types, or null for either. Returns this, even when showDialog is false.
         */
        public RoundedModal showModal(Context context,
                                      final ModalType modalType,
                                      String title,
                                      String msg,
                                      String okBtnTitle,
                                      String cancelBtnTitle,
                                      int viewId,
                                      Object defaultValue,
                                      List<String> pickerListData,
                                      int initPickerListItemIndex,
                                      final Callback okOnClickCallback,
                                      final Callback cancelOnClickCallback,
                                      boolean showDialog) {
            // Runs before d is replaced, while the shared instance still refers to the earlier
            // dialog.
            handleOverlappedDialogs();

            // No default branch: an animation type not listed here keeps whatever theme the
            // previous call chose.
            switch (modalAnimType) {
                case Glide:
                    dialogThemeResId = R.style.GlideDialogTheme;
                    break;
                case Grow:
                    dialogThemeResId = R.style.GrowDialogTheme;
                    break;
                case GlideAndGrow:
                    dialogThemeResId = R.style.GlideAndGrowDialogTheme;
                    break;
                case Bounce:
                    dialogThemeResId = R.style.BounceDialogTheme;
                    break;
            }
            d = new Dialog(context, dialogThemeResId);
            //setup view
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Outside touches don't close the modal. The back key still can, because cancelable is
            // left as is, and that path skips cancelOnClickCallback.
            d.setCanceledOnTouchOutside(false);
            d.setContentView(R.layout.modal_view);
            // Both the window and the decor view are made transparent so only the rounded layered
            // backgrounds show, with no square frame behind their corners.
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // <--- Transparent window;
            d.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

            //init buttons and views
            modalView = (LinearLayout) d.findViewById(R.id.modalView);
            containerView = (LinearLayout) d.findViewById(R.id.containerView);
            btnContainer = (LinearLayout) d.findViewById(R.id.btnContainer);
            titleTextView = (TextView) d.findViewById(R.id.titleTextView);
            btnBorderTop = (View) d.findViewById(R.id.btnBorderTop);
            btnBorderSeparator = (View) d.findViewById(R.id.btnBorderSeparator);

            titleTextView.setText(title);
            // getColor throws when given a raw ARGB value instead of a resource id, which is why
            // the color fields must hold ids.
            titleTextView.setTextColor(context.getResources().getColor(titleTextColor));
            EMDrawingUtils.setDrawableLayerColor(titleTextView.getBackground(), R.id.background, context.getResources().getColor(titleBgColor));

            okBtn = (TextView) d.findViewById(R.id.okBtn);
            okBtn.setText(okBtnTitle);
            // The result is read at click time, so it reflects the picker's current state. Picker
            // types pass their picker view. SingleSelect passes the checked position as an
            // Integer, which is -1 when nothing is checked. CustomView passes the Dialog. Error,
            // Warning, Message, Call and DateTimePicker pass null.
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Object result = null;
                    if(okOnClickCallback != null) {

                        switch (modalType) {
                            case TimePicker:
                                result = d.findViewById(R.id.timePicker);
                                break;
                            case DatePicker:
                                result = d.findViewById(R.id.datePicker);
                                break;
                            case HourMinutePicker:
                            case MinutePicker:
                            case HourPicker:
                                result = d.findViewById(R.id.hourMinutePicker);
                                break;
                            case SingleSelect:
                                result = ((ListView)d.findViewById(R.id.listView)).getCheckedItemPosition();
                                break;
                            case CustomView:
                                result = d;
                                break;
                        }
                        okOnClickCallback.callback(result);
                    }
                    // Dismisses after the callback, so the callback can still read views of the
                    // dialog.
                    d.dismiss();
                }
            });

            cancelBtn = (TextView) d.findViewById(R.id.cancelBtn);
            cancelBtn.setText(cancelBtnTitle);
            // The cancel action receives null and then the dialog closes.
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(cancelOnClickCallback != null) {
                        cancelOnClickCallback.callback(null);
                    }
                    d.dismiss();
                }
            });

            // Set before the per-type switch, because single-button types hide the separator again
            // below.
            btnBorderTop.setVisibility(showBtnBorders ? View.VISIBLE : View.GONE);
            btnBorderSeparator.setVisibility(showBtnBorders ? View.VISIBLE : View.GONE);

            //specific modal settings
            switch (modalType) {

                // Cancel takes the left color and ok the right. With viewId -1 the container stays
                // empty.
                case CustomView:
                    setCorners(cancelBtn, Corner.Left, context.getResources().getColor(leftBtnColor));
                    setCorners(okBtn, Corner.Right, context.getResources().getColor(rightBtnColor));
                    if(viewId != -1) ((Activity)context).getLayoutInflater().inflate(viewId, containerView);
                    break;
                case Call:
                    setCorners(cancelBtn, Corner.Left, context.getResources().getColor(leftBtnColor));
                    setCorners(okBtn, Corner.Right, context.getResources().getColor(rightBtnColor));
                    break;
                // One centered ok button colored with the fixed primary color, not rightBtnColor.
                // The message line appears only for a non-empty msg. A null defaultValue starts
                // the picker at 0:00.
                case HourMinutePicker:
                    setCorners(okBtn, Corner.Both, context.getResources().getColor(R.color.button_primary_color));
                    cancelBtn.setVisibility(View.GONE);
                    btnBorderSeparator.setVisibility(View.GONE);
                    ((Activity) context).getLayoutInflater().inflate(R.layout.modal_hour_minute_picker, containerView);
                    if (!msg.equals("")) {
                        ((TextView) d.findViewById(R.id.msgTextView)).setText(msg);
                        d.findViewById(R.id.msgTextView).setVisibility(View.VISIBLE);
                    }
                    HourMinutePicker hourMinutePicker = (HourMinutePicker) d.findViewById(R.id.hourMinutePicker);
                    hourMinutePicker.updateHour(defaultValue == null ? 0 : ((HourMinute)defaultValue).getHour());
                    hourMinutePicker.updateMinute(defaultValue == null ? 0 : ((HourMinute)defaultValue).getMinute());
                    break;
                // Same as HourMinutePicker but with the hour wheel hidden, so only the minute is
                // set from defaultValue.
                case MinutePicker:
                    setCorners(okBtn, Corner.Both, context.getResources().getColor(R.color.button_primary_color));
                    cancelBtn.setVisibility(View.GONE);
                    btnBorderSeparator.setVisibility(View.GONE);
                    ((Activity) context).getLayoutInflater().inflate(R.layout.modal_hour_minute_picker, containerView);
                    if (!msg.equals("")) {
                        ((TextView) d.findViewById(R.id.msgTextView)).setText(msg);
                        d.findViewById(R.id.msgTextView).setVisibility(View.VISIBLE);
                    }
                    ((HourMinutePicker) d.findViewById(R.id.hourMinutePicker)).setHourPickerVisible(false);
                    ((HourMinutePicker) d.findViewById(R.id.hourMinutePicker)).updateMinute(defaultValue == null ? 0 : ((HourMinute)defaultValue).getMinute());
                    break;
                // Same as HourMinutePicker but with the minute wheel hidden, so only the hour is
                // set from defaultValue.
                case HourPicker:
                    setCorners(okBtn, Corner.Both, context.getResources().getColor(R.color.button_primary_color));
                    cancelBtn.setVisibility(View.GONE);
                    btnBorderSeparator.setVisibility(View.GONE);
                    ((Activity) context).getLayoutInflater().inflate(R.layout.modal_hour_minute_picker, containerView);
                    if (!msg.equals("")) {
                        ((TextView) d.findViewById(R.id.msgTextView)).setText(msg);
                        d.findViewById(R.id.msgTextView).setVisibility(View.VISIBLE);
                    }
                    ((HourMinutePicker) d.findViewById(R.id.hourMinutePicker)).setMinutePickerVisible(false);
                    ((HourMinutePicker) d.findViewById(R.id.hourMinutePicker)).updateHour(defaultValue == null ? 0 : ((HourMinute)defaultValue).getHour());
                    break;
                // A null defaultValue uses the current time. HOUR_OF_DAY is the 24-hour value, so
                // 21:05 sets hour 21 and minute 5.
                case TimePicker:
                    setCorners(okBtn, Corner.Both, context.getResources().getColor(rightBtnColor));
                    cancelBtn.setVisibility(View.GONE);
                    btnBorderSeparator.setVisibility(View.GONE);

                    ((Activity)context).getLayoutInflater().inflate(R.layout.modal_time_picker, containerView);
                    final TimePicker timePicker = (TimePicker) d.findViewById(R.id.timePicker);

                    Calendar time = Calendar.getInstance();
                    if(defaultValue!= null){
                        time.setTime((Date)defaultValue);
                    }

                    timePicker.setCurrentHour(time.get(Calendar.HOUR_OF_DAY));
                    timePicker.setCurrentMinute(time.get(Calendar.MINUTE));
                    break;
                // Inflates the date-picker layout but sets no start date, and the ok callback
                // receives null for this type.
                case DateTimePicker:
                    setCorners(okBtn, Corner.Both, context.getResources().getColor(rightBtnColor));
                    cancelBtn.setVisibility(View.GONE);
                    btnBorderSeparator.setVisibility(View.GONE);
                    ((Activity)context).getLayoutInflater().inflate(R.layout.modal_date_picker, containerView);
                    break;

                // The picker opens on defaultValue's date, or on today when it is null.
                case DatePicker:
                    setCorners(okBtn, Corner.Both, context.getResources().getColor(rightBtnColor));
                    cancelBtn.setVisibility(View.GONE);
                    btnBorderSeparator.setVisibility(View.GONE);

                    ((Activity)context).getLayoutInflater().inflate(R.layout.modal_date_picker, containerView);
                    final DatePicker datePicker = (DatePicker) d.findViewById(R.id.datePicker);

                    Calendar calendar = Calendar.getInstance();
                    if(defaultValue!= null){
                        calendar.setTime((Date)defaultValue);
                    }
                    datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), null);
                    break;

                // Uses the fixed secondary and primary colors. The list comes from pickerListData,
                // with initPickerListItemIndex checked.
                case SingleSelect:
                    setCorners(cancelBtn, Corner.Left, context.getResources().getColor(R.color.button_secondary_color));
                    setCorners(okBtn, Corner.Right, context.getResources().getColor(R.color.button_primary_color));
                    View view = ((Activity)context).getLayoutInflater().inflate(R.layout.modal_single_select, containerView);
                    initializeSingleSelect(context, view, pickerListData, initPickerListItemIndex);
                    break;

                // Error and Warning are built the same way: one centered ok button and the
                // modal_error layout showing msg.
                case Error:
                    setCorners(okBtn, Corner.Both, context.getResources().getColor(rightBtnColor));
                    cancelBtn.setVisibility(View.GONE);
                    btnBorderSeparator.setVisibility(View.GONE);
                    ((Activity)context).getLayoutInflater().inflate(R.layout.modal_error, containerView);
                    msgTextView = (TextView) d.findViewById(R.id.msgTextView);
                    msgTextView.setText(msg);
                    break;
                case Warning:
                    setCorners(okBtn, Corner.Both, context.getResources().getColor(rightBtnColor));
                    cancelBtn.setVisibility(View.GONE);
                    btnBorderSeparator.setVisibility(View.GONE);
                    ((Activity)context).getLayoutInflater().inflate(R.layout.modal_error, containerView);
                    msgTextView = (TextView) d.findViewById(R.id.msgTextView);
                    msgTextView.setText(msg);
                    break;
                // Two buttons, cancel on the left and ok on the right, with msg in the
                // modal_message layout.
                case Message:
                    setCorners(cancelBtn, Corner.Left, context.getResources().getColor(leftBtnColor));
                    setCorners(okBtn, Corner.Right, context.getResources().getColor(rightBtnColor));
                    ((Activity) context).getLayoutInflater().inflate(R.layout.modal_message, containerView);
                    msgTextView = (TextView) d.findViewById(R.id.msgTextView);
                    msgTextView.setText(msg);
                    break;
            }

            // Runs after the per-type switch, because setCorners there replaces the button
            // backgrounds that this call reshapes. Any exception is printed, and the modal is
            // still sized and shown.
            try {
                setCornerRadius(context, modalType);
            } catch (Exception e) {
                e.printStackTrace();
            }

            int screenWidth = getScreenWidth((Activity) context);

            // Width is 85% of the screen and height wraps the content. For example, a screen 1080
            // px wide gives a modal 918 px wide.
            d.getWindow().setLayout((int) (0.85 * screenWidth), LinearLayout.LayoutParams.WRAP_CONTENT);

            if(showDialog) {
                d.show();
            }

            return this;
        }

        /**
         * The checked index is a position in dataSource, and the ok button reports that position,
         * not the string.
         */
        private void initializeSingleSelect(Context context, View view, List<String> dataSource, int initItemIndex) {
            ListView singleSelectListView = (ListView) view.findViewById(R.id.listView);
            // Single choice mode is what makes getCheckedItemPosition in the ok listener return
            // the chosen row.
            singleSelectListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            // The static showModal helpers pass no list, which shows an empty list.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, dataSource != null ? dataSource : new ArrayList<String>());
            singleSelectListView.setAdapter(adapter);
            singleSelectListView.setItemChecked(initItemIndex, true);
        }

        /**
         * Checks the shared EMModal.modal, not this instance, so only a dialog from the shared
         * instance is closed before a new one opens.
         */
        private void handleOverlappedDialogs() {
            if (modal.getDialog() != null && modal.getDialog().isShowing()) {
                modal.getDialog().dismiss();
            }
        }

        /**
         * Returns the most recent dialog; an earlier one is no longer reachable through this after
         * another showModal call.
         */
        public Dialog getDialog() {
            return d;
        }

        /**
         * Display.getSize gives the usable width in pixels for the current orientation.
         */
        public static int getScreenWidth(Activity activity) {
            Point size = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(size);
            return size.x;
        }

        /**
         * The parameter named modal is the ModalType and hides the static field here. Each radii
         * array holds eight values, an x/y pair per corner in the order top-left, top-right,
         * bottom-right, bottom-left, matching the TOP, RIGHT and LEFT labels. The title always
         * gets both top corners and the button row both bottom corners.
         */
        private void setCornerRadius(Context context, ModalType modal) {
            int radius = EMDrawingUtils.dpToPx(context, borderRadius);

            //titleTextView //TOP Corners
            float[] radii = new float[]{radius, radius, radius, radius, 0, 0, 0, 0};
            EMDrawingUtils.setDrawableLayerRadii(titleTextView.getBackground(), R.id.background, radii);
            handleBgShadow(titleTextView.getBackground(), radii);

            //btnContainer //Bottom Corners
            radii = new float[]{0, 0, 0, 0, radius, radius, radius, radius};
            EMDrawingUtils.setDrawableLayerRadii(btnContainer.getBackground(), R.id.background, radii);
            handleBgShadow(btnContainer.getBackground(), radii);

            //okBtn
            if(modal == ModalType.Error ||
                    modal == ModalType.Warning ||
                    modal == ModalType.DatePicker ||
                    modal == ModalType.TimePicker ||
                    modal == ModalType.SingleSelect ||
                    modal == ModalType.CustomView ||
                    modal == ModalType.HourMinutePicker ||
                    modal == ModalType.HourPicker ||
                    modal == ModalType.MinutePicker) {
                radii = new float[]{0, 0, 0, 0, radius, radius, radius, radius}; //CENTERED
            } else {
                radii = new float[]{0, 0, 0, 0, radius, radius, 0, 0}; //RIGHT

                //cancelBtn
                float[] cancelRadii = new float[]{0, 0, 0, 0, 0, 0, radius, radius}; //LEFT
                EMDrawingUtils.setDrawableLayerRadii(cancelBtn.getBackground(), R.id.background, cancelRadii);
                handleBgShadow(cancelBtn.getBackground(), cancelRadii);
            }

            // For CustomView the ok button keeps the shape of the drawable that setCorners chose.
            if(modal != ModalType.CustomView) {
                EMDrawingUtils.setDrawableLayerRadii(okBtn.getBackground(), R.id.background, radii);
                handleBgShadow(okBtn.getBackground(), radii);
            }
        }

        /**
         * Replaces the button's background with a drawable for the chosen corners, then colors its
         * background layer. It must run before setCornerRadius, which reshapes that same
         * background.
         */
        private void setCorners(TextView btn, Corner corner, int color) {
            switch (corner) {
                case Both:
                    btn.setBackgroundResource(R.drawable.modal_footer);
                    break;
                case Right:
                    btn.setBackgroundResource(R.drawable.rounded_corner_bottom_right);
                    break;
                case Left:
                    btn.setBackgroundResource(R.drawable.rounded_corner_bottom_left);
                    break;
            }
            EMDrawingUtils.setDrawableLayerColor(btn.getBackground(), R.id.background, color);
        }

        /**
         * Gives the eight shadow layers the same radii as the background so the shadow follows the
         * rounded shape.
         */
        public void handleBgShadow(Drawable drawable, float[] radii) {
            EMDrawingUtils.setDrawableLayerRadii(drawable, R.id.background_shadow0, radii);
            EMDrawingUtils.setDrawableLayerRadii(drawable, R.id.background_shadow1, radii);
            EMDrawingUtils.setDrawableLayerRadii(drawable, R.id.background_shadow2, radii);
            EMDrawingUtils.setDrawableLayerRadii(drawable, R.id.background_shadow3, radii);
            EMDrawingUtils.setDrawableLayerRadii(drawable, R.id.background_shadow4, radii);
            EMDrawingUtils.setDrawableLayerRadii(drawable, R.id.background_shadow5, radii);
            EMDrawingUtils.setDrawableLayerRadii(drawable, R.id.background_shadow6, radii);
            EMDrawingUtils.setDrawableLayerRadii(drawable, R.id.background_shadow7, radii);
        }

    }

    /**
     * Shows the caller's CheckableItem list as check boxes and writes each change straight into
     * the item's isChecked. A row whose label equals the text set by setSelectAllText acts as the
     * select-all row, and is only kept in step when it sits at index 0.
     */
    private static class MultiSelectAdapter extends ArrayAdapter<CheckableItem> {
        Context context;
        int layoutResourceId;
        public ArrayList<CheckableItem> data = null;
        public ListView listView;
        /**
         * Hides the outer constant and stays null until setSelectAllText is called.
         */
        private String SELECT_ALL;


        public MultiSelectAdapter(Context context, int layoutResourceId, ArrayList<CheckableItem> data, ListView listView) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
            this.listView = listView;
        }

        /**
         * Unchecking an item also unchecks the select-all row. Checking one rescans the list to
         * decide whether the select-all row should become checked.
         */
        private void setSingleCheckBoxChangedListener(CompoundButton checkbox, final CheckableItem item) {
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        item.isChecked = false;
                        checkSelectAllBox(item, false);
                    } else if (isChecked) {
                        item.isChecked = true;
                        updateSelectAllBox(item);
                    }
                }
            });
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on each call rather than reusing convertView. The listener is
            // picked by label before the stored state is applied with setChecked.
            final CheckableItem item = data.get(position);

            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            CheckableItemHolder holder = new CheckableItemHolder();
            View row = inflater.inflate(layoutResourceId, parent, false);

            holder.checkBox = (CheckBox) row.findViewById(R.id.checkBox);
            holder.linearLayout =(LinearLayout) row.findViewById(R.id.linearLayout);
            if(item.label.equals(SELECT_ALL)) {
                // The old listener is cleared before a new one is attached, so the row only ever
                // has one handler.
                holder.checkBox.setOnCheckedChangeListener(null);
                holder.checkBox.setOnCheckedChangeListener(selectAllChanged);
            } else {
                holder.checkBox.setOnCheckedChangeListener(null);
                setSingleCheckBoxChangedListener(holder.checkBox, item);
            }
            row.setTag(holder);

            holder.checkBox.setText(item.label);
            holder.checkBox.setChecked(item.isChecked);
            return row;
        }

        static class CheckableItemHolder {
            CheckBox checkBox;
            LinearLayout linearLayout;
        }

        /**
         * Reads the box's state and applies it to every item through selectAll.
         */
        private CompoundButton.OnCheckedChangeListener selectAllChanged = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                selectAll(compoundButton.isChecked());
            }
        };
        /**
         * Sets every item, including the select-all row at index 0, to the given state, then
         * redraws the list so each check box shows it.
         */
        public void selectAll(Boolean checked) {
            if(data.get(0).label.equals(SELECT_ALL)) {
                data.get(0).isChecked = checked;
            }
            for(int i=0; i < data.size(); i++) {
                data.get(i).isChecked = checked;
            }
            MultiSelectAdapter.this.notifyDataSetChanged();
        }

        /**
         * The flag named allSelected becomes true when any item other than the select-all row is
         * unchecked; the select-all row is checked only while it stays false. For example, with A
         * and B checked and C unchecked, the flag is true and nothing changes; checking C leaves
         * it false and checks the select-all row.
         */
        private void updateSelectAllBox(CheckableItem item) {
            Boolean allSelected = false;
            for(int i=0; i < data.size() ; i++) {
                if(!data.get(i).label.equals(SELECT_ALL)) {
                    if(!data.get(i).isChecked) {
                        allSelected = true;
                    }
                }
            }
            if(!allSelected) {
                checkSelectAllBox(item, true);
            }
            MultiSelectAdapter.this.notifyDataSetChanged();
        }

        /**
         * Does nothing unless the first row is the select-all row, so lists without one are left
         * alone and not redrawn.
         */
        private void checkSelectAllBox(CheckableItem item, Boolean checked) {
            if(data.get(0).label.equals(SELECT_ALL)) {
                data.get(0).isChecked = checked;
                MultiSelectAdapter.this.notifyDataSetChanged();
            }
        }

        /**
         * Must be called before rows are drawn, since getView and the select-all checks compare
         * labels with this text.
         */
        public void setSelectAllText(String text) {
            SELECT_ALL = text;
        }


    }
}
