package com.fenlavo.emoba.widgets.adapters.cells.support;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.widgets.adapters.models.SListItemModel;
import com.fenlavo.emoba.widgets.dropdownpicker.DropdownPickerItem;
import com.fenlavo.emoba.widgets.dropdownpicker.EMDropdownPicker;

import java.util.List;

/**
 * Form copy
 *
 * Copy of {@link DropdownSingleSFCM} but for multi selection of the EMDropdownPicker picker view.
 * It doesn't implement a Callback but keeps track of selected items for parent form to retrieve.
 */

public class DropdownMultiSFCM extends SListItemModel {

    /**
     * The builder is shared by every row this item is bound to, and it is applied to the picker on
     * each bind.
     */
    private EMDropdownPicker.EMDPBuilder emdpBuilder;
    private List<DropdownPickerItem> selectedItems;
    private DropdownMultiSFCM.ViewHolder viewHolder;

    public DropdownMultiSFCM(EMDropdownPicker.EMDPBuilder emdpBuilder) {
        super(R.layout.item_form_dropdown);

        this.emdpBuilder = emdpBuilder;

        // register listener that tracks selected item (no need to pass as callback to entire form)
        this.emdpBuilder.setSelectionMode(EMDropdownPicker.SelectionMode.Multi)
                        .setOnItemMultiSelectionListener(new EMDropdownPicker.ItemMultiSelectionListener() {
            @Override
            public void itemsSelected(List<DropdownPickerItem> items) {
                // Keeps the last list the picker reported. It is null until the first selection.
                selectedItems = items;
            }
        });
    }

    /*
   ViewHolder avoids inflating views as they would overlap in heights, and would reload the same
   view for every time a new one is created. ViewHolder pattern avoids this.
    */
    @Override
    public View setupCell(final Context context, View convertView, ViewGroup parent, Integer lytId, Fragment fragment) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;

        // The tag type is checked so that a row built for another item type is inflated again
        // rather than cast.
        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = mInflater.inflate(lytId, parent, false);

            holder = new ViewHolder(convertView);

            convertView.setTag(holder);
        }

        // Refers to the row this item was most recently bound to.
        this.viewHolder = holder;

        convertView.setOnClickListener(null);

        // The picker is set up again on every bind so that a recycled row takes this item's
        // options and listener.
        holder.ddPicker.setupFromBuilder(emdpBuilder);

        return convertView;
    }

    /**
     * Returns null until the picker reports a selection.
     */
    public List<DropdownPickerItem> getSelectedItems() {
        return selectedItems;
    }

    class ViewHolder {

        EMDropdownPicker ddPicker;

        ViewHolder(View row) {
            ddPicker = (EMDropdownPicker) row.findViewById(R.id.ddPicker);
        }
    }


    @Override
    public String getHash() {
        return null;
    }
}
