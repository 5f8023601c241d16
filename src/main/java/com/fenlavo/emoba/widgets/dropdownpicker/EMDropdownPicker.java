/*
 * Implements a tappable dropdown field that inflates a layout holding a label that starts hidden,
 * the selection text and a dropdown icon. Unless read-only, a tap opens an EMDialog listing the
 * labels of itemList. In Single mode the dialog's OK callback gets the picked index, updates
 * selectedPosition, selectedItem and the text, and then notifies ItemSelectionListener. In Multi
 * mode it gets the ListView, rebuilds selectedDropdownItems from the checked rows, shows their
 * joined labels and notifies ItemMultiSelectionListener. Settings come from chained setters or
 * from EMDPBuilder, whose build() applies only the fields it was given.
 */
package com.fenlavo.emoba.widgets.dropdownpicker;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.delegates.Callback;
import com.fenlavo.emoba.widgets.controls.EMTextView;
import com.fenlavo.emoba.widgets.modals.EMDialog;
import com.fenlavo.emoba.widgets.models.MultiSelectOptions;
import com.fenlavo.emoba.widgets.models.SingleSelectOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class EMDropdownPicker extends RelativeLayout {
    /**
     * Notified with the chosen item by an accepted Single-mode pick, by setup(), and by
     * setSelectedItemByLabel and setSelectedItemByValue.
     */
    public interface ItemSelectionListener {
        void itemSelected(DropdownPickerItem item);
    }
    /**
     * Notified by the Multi-mode OK with the internal selectedDropdownItems list itself, so a
     * later selection changes the list the listener received earlier.
     */
    public interface ItemMultiSelectionListener {
        void itemsSelected(List<DropdownPickerItem> items);
    }



    // public members
    public enum SelectionMode {
        Single, Multi;
    }

    // views
    private EMTextView txtLabel;
    private EMTextView selectionText;
    private ImageView dropdownIcon;

    // settings
    private String modalTitleText = "Select an Item";
    private DropdownPickerItem selectedItem = null;
    /**
     * Row preselected when the Single-mode dialog opens; it stays 0 until an accepted Single pick
     * or setSelectedItemIdx changes it.
     */
    private int selectedPosition = 0;
    private List<DropdownPickerItem> itemList = new ArrayList<>();
    /**
     * Filled only by the Multi-mode OK callback, which clears it first; getSelectedItems returns
     * this same instance.
     */
    private List<DropdownPickerItem> selectedDropdownItems = new ArrayList<>();
    private boolean readOnly = false;
    /**
     * init() reads this while the constructor runs, when it is still false, so the label starts
     * hidden until setLabelVisible or a non-empty setLabelText shows it.
     */
    private boolean labelVisible = false;
    private SelectionMode selectionMode = SelectionMode.Single;

    // events
    private ItemSelectionListener itemSelectionListener;
    private ItemMultiSelectionListener itemMultiSelectionListener;

    public EMDropdownPicker(Context context) {
        super(context);
        init();
    }

    public EMDropdownPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EMDropdownPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        this.init(R.layout.widget_dropdown);
    }

    private void init(int layoutId) {
        this.init(layoutId, R.id.selectionText);
    }

    private void init(int layoutId, int selectionTextId) {
        this.init(layoutId, selectionTextId, R.id.dropdownIcon);
    }

    /**
     * Every constructor reaches this through the init chain; it inflates the layout into this
     * view, looks up the three child views that the setters use, and registers the tap handler.
     */
    private void init(int layoutId, int selectionTextId, int dropdownIconId) {
        inflate(getContext(), R.layout.widget_dropdown, this);

        dropdownIcon = findViewById(R.id.dropdownIcon);
        txtLabel = findViewById(R.id.txtLabel);
        txtLabel.setVisibility(this.labelVisible ? VISIBLE : GONE);
        selectionText = findViewById(R.id.selectionText);

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // readOnly is checked at tap time, so setReadOnly affects later taps without the
                // listener being registered again.
                if (!readOnly) {
                    showOptionSelectionModal();
                }
            }
        });
    }

    /**
     * Selects the first item of itemList, shows its label and notifies the single-selection
     * listener; an empty list makes get(0) throw IndexOutOfBoundsException. selectedPosition is
     * not changed, so the dialog's preselected row stays as it was.
     */
    public void setup() {
        selectedItem = itemList.get(0);
        this.setSelectionText(selectedItem.label);
        if(itemSelectionListener != null) {
            itemSelectionListener.itemSelected(selectedItem);
        }
    }

    public EMDropdownPicker setLabelText(String text) {
        this.txtLabel.setText(text);
        // Null or empty text never hides the label; only non-empty text changes its visibility, by
        // showing it.
        if (text != null && !Objects.equals(text, "")) {
            setLabelVisible(true);
        }
        return this;
    }

    public EMDropdownPicker setLabelTextColor(int color) {
        this.txtLabel.setTextColor(color);
        return this;
    }

    public EMDropdownPicker setSelectionText(String text) {
        this.selectionText.setText(text);
        return this;
    }

    public EMDropdownPicker setSelectionTextColor(int color) {
        this.selectionText.setTextColor(color);
        return this;
    }

    public void setDropdownIconVisible(boolean visible) {
        this.dropdownIcon.setVisibility(visible ? VISIBLE : GONE);
    }

    public EMDropdownPicker setDropdownIconColor(int color) {
        // SRC_ATOP tints the icon's drawn pixels with the color while keeping its transparent
        // areas.
        this.dropdownIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return this;
    }

    /**
     * Hides the dropdown icon while read-only and shows it again when the flag is cleared.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        this.setDropdownIconVisible(!readOnly);
    }

    public EMDropdownPicker setFontSize(int fontSize) {
        this.txtLabel.setTextSize(fontSize);
        this.selectionText.setTextSize(fontSize);
        return this;
    }

    public EMDropdownPicker setOnItemSelectionListener(final ItemSelectionListener listener) {
        this.itemSelectionListener = listener;
        return this;
    }

    public EMDropdownPicker setOnMultiItemSelectionListener(final ItemMultiSelectionListener listener) {
        this.itemMultiSelectionListener = listener;
        return this;
    }

    /**
     * Sets the mode and the multi-selection listener in one call; unlike setSelectionMode it also
     * overwrites a listener set earlier, even with null.
     */
    public EMDropdownPicker setupSelectionMode(final SelectionMode mode, final ItemMultiSelectionListener listener) {
        selectionMode = mode;
        itemMultiSelectionListener = listener;
        return this;
    }

    public DropdownPickerItem getSelectedItem() {
        return this.selectedItem;
    }

    /**
     * Only stores the item: the selection text, selectedPosition and listeners are left as they
     * are.
     */
    public void setSelectedItem(final DropdownPickerItem item) {
        selectedItem = item;
    }

    /**
     * Looks up the first item with this label (null if none) and hands it to the single-selection
     * listener; selectedItem and the shown text are not changed here.
     */
    public void setSelectedItemByLabel(final String label) {
        DropdownPickerItem item = findItemByLabel(label);
        itemSelectionListener.itemSelected(item);
    }

    public void setSelectedItemByValue(final Object object) {
        DropdownPickerItem item = findItemByObject(object);
        itemSelectionListener.itemSelected(item);
    }

    /**
     * Only sets the row preselected the next time the Single dialog opens.
     */
    public void setSelectedItemIdx(final int index) {
        selectedPosition = index;
    }

    /**
     * A label that matches no item stores -1 as the preselected position.
     */
    public void setSelectedItemIdxByLabel(final String label) {
        int index = findItemIdxByLabel(label);
        setSelectedItemIdx(index);
    }

    /**
     * Keeps a reference to the given list, so later changes to it appear in the next dialog; the
     * current selection fields are not reset.
     */
    public EMDropdownPicker setItemList(final List<DropdownPickerItem> items) {
        this.itemList = items;
        return this;
    }

    public EMDropdownPicker setModalTitleText(final String title) {
        modalTitleText = title;
        return this;
    }

    public EMDropdownPicker setLabelVisible(final boolean visible) {
        this.labelVisible = visible;
        this.txtLabel.setVisibility(visible? VISIBLE: GONE);
        return this;
    }

    public EMDropdownPicker setSelectionMode(final SelectionMode mode) {
        this.selectionMode = mode;
        return this;
    }

    public List<DropdownPickerItem> getSelectedItems() {
        return this.selectedDropdownItems;
    }


    private DropdownPickerItem findItemByLabel(final String label) {
        // A linear scan returns the first match, so with duplicate labels later items are never
        // found; an item with a null label throws NullPointerException.
        for (DropdownPickerItem item : this.itemList) {
            if (item.label.equals(label)) {
                return item;
            }
        }
        return null;
    }

    private DropdownPickerItem findItemByObject(final Object object) {
        for (DropdownPickerItem item : this.itemList) {
            // Uses the item's own equals, so an item whose object is null throws
            // NullPointerException; items built with the one-argument constructor hold their label
            // string here.
            if (item.object.equals(object)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the first matching index, or -1 when no label matches.
     */
    private int findItemIdxByLabel(final String label) {
        int size = itemList.size();
        for (int i = 0; i < size; ++i) {
            DropdownPickerItem item = this.itemList.get(i);
            if (item.label.equals(label)) {
                return i;
            }
        }
        return -1;
    }

    public void showOptionSelectionModal() {

        // Built once per opening from itemList in order, so a dialog index refers to the same
        // position in both lists.
        final List<String> labels = getSelectionList();

        switch (selectionMode) {
            case Single:
                EMDialog pickerModal = new EMDialog.EMDialogBuilder(getContext(), EMDialog.ModalType.SingleSelect)
                        .setTitle(modalTitleText)
                        .setSingleSelectOptions(new SingleSelectOptions(labels, selectedPosition))
                        .setCancelBtnText("Cancel")
                        .setupOkButton("Ok", new Callback() {
                            @Override
                            public void callback(Object sender) {
                                if (sender != null) {

                                    // sender is the picked index as an Integer; an index not below
                                    // labels.size() is ignored. Example: with items A, B, C,
                                    // picking 1 sets selectedPosition to 1, the text to "B" and
                                    // selectedItem to B, then notifies the listener with B.
                                    if (labels.size() > (Integer) sender) {
                                        selectedPosition = (Integer) sender;
                                        setSelectionText(labels.get((Integer) sender));
                                        selectedItem = itemList.get((Integer) sender);

                                        if (itemSelectionListener != null) {
                                            itemSelectionListener.itemSelected(selectedItem);
                                        }
                                    }
                                }
                            }
                        }).build();
                pickerModal.show();
                break;
            case Multi:
                // No items are preselected
                ArrayList<Integer> selectedIndexes = new ArrayList<>();

                EMDialog multiPickerModal = new EMDialog.EMDialogBuilder(getContext(), EMDialog.ModalType.MultiSelect)
                        .setTitle(modalTitleText)
                        .setMultiSelectOptions(new MultiSelectOptions(labels, selectedIndexes))
                        .setCancelBtnText("Cancel")
                        .setupOkButton("Done", new Callback() {
                            @Override
                            public void callback(Object sender) {
                                // In Multi mode the OK callback's sender is the dialog's ListView,
                                // whose checked positions index itemList in the same order as
                                // labels.
                                ListView lv = (ListView)sender;
                                SparseBooleanArray sparseBooleanArray = lv.getCheckedItemPositions();
                                selectedDropdownItems.clear();
                                for (int i = 0; i < lv.getCount(); i++) {
                                    // get(i) is false for positions never checked. Example: items
                                    // A, B, C with rows 0 and 2 checked give [A, C] and the text
                                    // "A, C"; with none checked the list and the text are empty.
                                    if (sparseBooleanArray.get(i)) {
                                        selectedDropdownItems.add(itemList.get(i));
                                    }
                                }

                                List<String> optionLabels = new ArrayList<>();
                                for (DropdownPickerItem item : selectedDropdownItems) {
                                    optionLabels.add(item.label);
                                }
                                String labelStr = TextUtils.join(", ", optionLabels);
                                setSelectionText(labelStr);

                                if (itemMultiSelectionListener != null) {
                                    itemMultiSelectionListener.itemsSelected(selectedDropdownItems);
                                }
                            }
                        }).build();
                multiPickerModal.show();
                break;
        }
    }

    private List<String> getSelectionList() {
        List<String> optionLabels = new ArrayList<>();
        for (DropdownPickerItem item : itemList) {
            optionLabels.add(item.label);
        }
        return optionLabels;
    }


    public static class EMDPBuilder {
        private String labelText;
        private String selectionText;
        private String modalTitleText;
        /**
         * -1 marks a value as unset, so setupFromBuilder applies these fields only when they hold
         * something other than -1.
         */
        private int labelTextColor = -1;
        private int selectionTextColor = -1;
        private int dropdownIconColor = -1;
        private int fontSize = -1;
        private List<DropdownPickerItem> itemList;
        /**
         * Stays null unless given, in which case the picker keeps its default Single mode.
         */
        private SelectionMode selectionMode;

        private ItemSelectionListener itemSelectionListener;
        private ItemMultiSelectionListener itemMultiSelectionListener;

        private Context context;

        public EMDPBuilder(Context context) {
            this.context  = context;
        }

        public EMDPBuilder(Context context, SelectionMode mode) {
            this.context = context;
            this.selectionMode = mode;
        }

        public EMDPBuilder setSelectionMode(final SelectionMode mode) {
            this.selectionMode = mode;
            return this;
        }

        public EMDPBuilder setLabelText(final String labelText) {
            this.labelText = labelText;
            return this;
        }

        public EMDPBuilder setLabelTextColor(int color) {
            this.labelTextColor = color;
            return this;
        }

        public EMDPBuilder setSelectionText(final String text) {
            this.selectionText = text;
            return this;
        }

        public EMDPBuilder setModalTitleText(final String text) {
            this.modalTitleText = text;
            return this;
        }

        public EMDPBuilder setSelectionTextColor(int color) {
            this.selectionTextColor = color;
            return this;
        }

        public EMDPBuilder setDropdownIconColor(int color) {
            this.dropdownIconColor = color;
            return this;
        }

        public EMDPBuilder setFontSize(int fontSize) {
            this.fontSize = fontSize;
            return this;
        }

        public EMDPBuilder setOnItemSelectionListener(final ItemSelectionListener listener) {
            this.itemSelectionListener = listener;
            return this;
        }

        public EMDPBuilder setOnItemMultiSelectionListener(final ItemMultiSelectionListener listener) {
            this.itemMultiSelectionListener = listener;
            return this;
        }

        public EMDPBuilder setItemList(final List<DropdownPickerItem> items) {
            this.itemList = items;
            return this;
        }

        /**
         * Creates the picker with the builder's context and applies the fields that were set;
         * setup() is not called, so no item is selected and no listener is notified until the
         * caller does that.
         */
        public EMDropdownPicker build() {
            EMDropdownPicker dropdownPicker = new EMDropdownPicker(this.context);
            return dropdownPicker.setupFromBuilder(this);
        }
    }

    /**
     * Applies each builder field only when it was set (non-null, or not -1 for the ints); a
     * non-empty labelText also makes the label visible through setLabelText. Because this is
     * public, an existing picker can also take settings from a builder.
     */
    public EMDropdownPicker setupFromBuilder(final EMDPBuilder builder) {
        if (builder.selectionMode != null) {
            setSelectionMode(builder.selectionMode);
        }
        if (builder.modalTitleText != null) {
            setModalTitleText(builder.modalTitleText);
        }
        if (builder.labelText != null) {
            setLabelText(builder.labelText);
        }
        if (builder.labelTextColor != -1) {
            setLabelTextColor(builder.labelTextColor);
        }
        if (builder.selectionText != null) {
            setSelectionText(builder.selectionText);
        }
        if (builder.selectionTextColor != -1) {
            setSelectionTextColor(builder.selectionTextColor);
        }
        if (builder.dropdownIconColor != -1) {
            setDropdownIconColor(builder.dropdownIconColor);
        }
        if (builder.itemSelectionListener != null) {
            setOnItemSelectionListener(builder.itemSelectionListener);
        }
        if (builder.itemMultiSelectionListener != null) {
            setOnMultiItemSelectionListener(builder.itemMultiSelectionListener);
        }
        if (builder.itemList != null) {
            setItemList(builder.itemList);
        }
        if (builder.fontSize != -1) {
            setFontSize(builder.fontSize);
        }

        return this;
    }
}
