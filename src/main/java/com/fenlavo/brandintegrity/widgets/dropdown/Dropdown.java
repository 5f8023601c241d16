/*
 * A tappable dropdown view that shows the current choice's label and, on click, opens a single- or
 * multi-select modal listing the labels of its item list. Callers set the item list, then
 * optionally call setup to pick the first item; in Single mode the chosen index, label and item
 * are kept in step and passed to the listener, while Multi mode fills a separate selected-items
 * list that getSelectedItems exposes. The modal row indices equal item-list indices, which both
 * selection paths rely on.
 */
package com.fenlavo.brandintegrity.widgets.dropdown;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.brandintegrity.R;
import com.fenlavo.emoba.widgets.controls.EMTextView;
import com.fenlavo.emoba.widgets.modals.EMDialog;
import com.fenlavo.emoba.widgets.models.MultiSelectOptions;
import com.fenlavo.emoba.widgets.models.SingleSelectOptions;

import java.util.ArrayList;
import java.util.List;

public class Dropdown extends RelativeLayout {

    //region Fields

    public interface ItemSelectionListener {
        /**
         * Receives the item chosen in the modal, the first item from setup, or the lookup result
         * from the by-label and by-value setters, which can be null when nothing matches.
         */
        void itemSelected(Object item);
    }

    public enum SelectionMode {
        Single,
        Multi
    }

    /**
     * Assigned only by the one-argument constructor; the rest of the class reads getContext()
     * instead.
     */
    private Context context;

    private ImageView dropdownIcon;

    private String modalTitleText = "Select an Item";
    private String modalTitleTextSingle = "Select an Item";
    private String modalTitleTextMulti = "Select Item(s)";

    private ItemSelectionListener itemSelectionListener;
    private DropdownItemProtocol selectedItem = null;
    /**
     * Index of the row preselected when the single-select modal opens. It can hold -1 when
     * setSelectedItemIdxByLabel finds no matching label.
     */
    private int selectedPosition = 0;
    private List<DropdownItemProtocol> itemList = new ArrayList<>();
    /**
     * Filled only by the multi-select modal's Done button, and returned directly by
     * getSelectedItems rather than copied.
     */
    private List<DropdownItemProtocol> selectedDropdownItems = new ArrayList<>();

    private boolean readOnly = false;

    private boolean labelVisible = true;

    private SelectionMode selectionMode = SelectionMode.Single;
    private EMTextView txtLabel;
    private EMTextView selectionText;

    //endregion

    //region Constructors

    public Dropdown(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public Dropdown(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Dropdown(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    //endregion

    //region Init

    private void init() {
        init(R.layout.widget_dropdown);
    }

    private void init(int layoutId) {
        init(layoutId, R.id.selectionText);
    }

    private void init(int layoutId, int spinnerId) {
        init(layoutId, spinnerId, R.id.dropdownIcon);
    }

    private void init(int rootLayoutId, int selectionId, int dropdownIconId) {
        // Inflating with this view as the root makes the layout's children part of the dropdown,
        // which the findViewById lookups below depend on.
        inflate(getContext(), R.layout.widget_dropdown, this);

        dropdownIcon = (ImageView) findViewById(R.id.dropdownIcon);

        txtLabel = findViewById(R.id.txtLabel);
        // Runs from the constructor, so labelVisible is still its default here; setLabelVisible
        // updates the label later.
        txtLabel.setVisibility(labelVisible ? View.VISIBLE : View.GONE);

        selectionText = findViewById(R.id.selectionText);

        // readOnly is checked at click time, so calling setReadOnly after construction affects
        // later taps.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!readOnly) {
                    showOptionSelectionModal();
                }
            }
        });
    }

    public void setup() {
        // Requires a non-empty item list, since get(0) throws on an empty one. selectedPosition is
        // left as it was, so the modal may preselect a row other than this item.
        selectedItem = itemList.get(0);
        setSelectionText(selectedItem.label);

        if (itemSelectionListener != null) {
            // The listener receives the DropdownItemProtocol itself, as after a modal selection.
            itemSelectionListener.itemSelected(selectedItem);
        }
    }

    //endregion

    //region Public Methods

    public Dropdown setSelectionText(String selection) {
        // Changes only the displayed text; the selected item and position are left as they are.
        selectionText.setText(selection);

        return this;
    }

    public Dropdown setLabelText(String text) {
        txtLabel.setText(text);

        return this;
    }

    public void setDropdownIconVisible(boolean visible) {
        dropdownIcon.setVisibility(visible ? VISIBLE : GONE);
    }

    public Dropdown setDropdownIconColor(int color) {
        dropdownIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        return this;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        // A read-only dropdown also hides its arrow icon.
        this.setDropdownIconVisible(!readOnly);
    }

    public Dropdown setOnItemSelectionListener(ItemSelectionListener itemSelectionListener) {
        this.itemSelectionListener = itemSelectionListener;

        return this;
    }

    //endregion

    //region Public Selection Methods

    public DropdownItemProtocol getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(DropdownItemProtocol item) {
        // Stores the item only, without updating the displayed text, the preselected index or the
        // listener.
        this.selectedItem = item;
    }

    public void setSelectedItemByLabel(String label) {
        // Only notifies the listener with the match, or with null if no label matches; nothing is
        // stored. A listener must be set first, because it is called without a null check.
        this.itemSelectionListener.itemSelected(findItemByLabel(label));
    }

    public void setSelectedItemByValue(Object object) {
        this.itemSelectionListener.itemSelected(findItemByObject(object));
    }

    public void setSelectedItemIdx(int selectedItemIdx) {
        // Only affects which row the single-select modal preselects the next time it opens.
        this.selectedPosition = selectedItemIdx;
    }

    public void setSelectedItemIdxByLabel(String label) {
        this.setSelectedItemIdx(findItemIdxByLabel(label));
    }

    public Dropdown setItemList(List<DropdownItemProtocol> itemList) {
        this.itemList = itemList;

        return this;
    }

    public Dropdown setModalTitleText(String modalTitleText) {
        this.modalTitleText = modalTitleText;

        return this;
    }

    public Dropdown setLabelVisible(boolean visible) {
        this.labelVisible = visible;
        txtLabel.setVisibility(visible ? View.VISIBLE : View.GONE);

        return this;
    }

    public Dropdown setSelectionMode(SelectionMode mode) {
        this.selectionMode = mode;

        return this;
    }

    public List<DropdownItemProtocol> getSelectedItems() {
        return selectedDropdownItems;
    }

    //endregion

    //region Private Selection Methods

    private DropdownItemProtocol findItemByLabel(String label) {
        // Linear scan that returns the first item whose label equals the argument. Every item
        // needs a non-null label because equals is called on it.
        for (DropdownItemProtocol item : itemList) {
            if (item.label.equals(label)) {
                return item;
            }
        }

        return null;
    }

    private DropdownItemProtocol findItemByObject(Object object) {
        for (DropdownItemProtocol item : itemList) {
            // Same first-match scan on the wrapped object, so each item's object must be non-null.
            if (item.object.equals(object)) {
                return item;
            }
        }

        return null;
    }

    private int findItemIdxByLabel(String label) {
        for (int i = 0, len = itemList.size(); i < len; ++i) {
            DropdownItemProtocol item = itemList.get(i);

            if (item.label.equals(label)) {
                return i;
            }
        }

        // -1 signals that no label matched.
        return -1;
    }

    //endregion

    //region Modal

    public void showOptionSelectionModal() {
        // Labels are built in item-list order, so a row index in either modal is also an item-list
        // index.
        List<String> selectionList = getSelectionList();
        switch (selectionMode) {
            case Single:
                EMDialog.EMDialogBuilder singleSelectModal =
                    new EMDialog.EMDialogBuilder(getContext(), EMDialog.ModalType.SingleSelect)
                        .setTitle(modalTitleText)
                        .setSingleSelectOptions(new SingleSelectOptions(selectionList, selectedPosition))
                        .setCancelBtnText("Cancel")
                        .setupOkButton("Ok", (o) -> {
                            // o is the chosen row index, or null when nothing was chosen. The
                            // bound check guards against an index past the end. For example, with
                            // three items and o = 2, the third item's label is shown and that item
                            // becomes selectedItem.
                            if (o != null && selectionList.size() > (int) o) {
                                selectedPosition = (int) o;
                                setSelectionText(selectionList.get(selectedPosition));
                                selectedItem = itemList.get(selectedPosition);
                                if (itemSelectionListener != null) {
                                    itemSelectionListener.itemSelected(selectedItem);
                                }
                            }
                        });

                singleSelectModal.build().show();
                break;

            case Multi:
                // Rows of the current selections start checked when the modal opens.
                List<Integer> pos = new ArrayList<>();
                for (DropdownItemProtocol item : selectedDropdownItems) {
                    // DropdownItemProtocol does not override equals, so indexOf matches by
                    // identity. Selections that are not the same instances as those in the current
                    // item list are dropped from the preselection.
                    int idx = itemList.indexOf(item);
                    if (idx >= 0) {
                        pos.add(idx);
                    }
                }
                EMDialog.EMDialogBuilder multiSelectModal =
                    new EMDialog.EMDialogBuilder(getContext(), EMDialog.ModalType.MultiSelect)
                        .setTitle(modalTitleText)
                        .setMultiSelectOptions(new MultiSelectOptions(selectionList, pos))
                        .setCancelBtnText("Cancel")
                        .setupOkButton("Done", (o) -> {
                            // The multi-select callback passes the dialog's ListView. The loop
                            // assumes its row count matches the item list. This path neither
                            // updates the displayed text nor calls the listener.
                            ListView listView = (ListView) o;

                            SparseBooleanArray checked = listView.getCheckedItemPositions();

                            selectedDropdownItems.clear();
                            for (int i = 0; i < listView.getCount(); ++i) {
                                if (checked.get(i)) {
                                    // selectedDropdownItems is cleared above, then the checked
                                    // items are appended.
                                    selectedDropdownItems.add(itemList.get(i));
                                }
                            }
                        });

                multiSelectModal.build().show();
                break;
        }
    }

    private List<String> getSelectionList() {
        List<String> stringItems = new ArrayList<>();
        for (DropdownItemProtocol dropdownItem : itemList) {
            stringItems.add(dropdownItem.label);
        }

        return stringItems;
    }

    //endregion
}
