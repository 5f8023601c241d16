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

/**
 *  Form copy
 *
 *  - setupCell calls EMDropdownPicker.setupFromBuilder() to setup the drop down picker
 *  - The class uses a EMDropdownPicker.EMDPBuilder to setup the picker.
 *  - The EMDropdownPicker.ItemSelectionListener implementation updates the class object's private selectedItem
 *    when an item is selected on the picker. This implementation is done in the constructor, as
 *    handling of the selected item is done by the picker so we don't need a top level implementer
 */

public class DropdownSingleSFCM extends SListItemModel {

    /**
     * The builder is applied to the picker on every bind, so the listener registered in the
     * constructor comes with it.
     */
    private EMDropdownPicker.EMDPBuilder emdpBuilder;
    /**
     * Null until the picker reports a selection.
     */
    private DropdownPickerItem selectedItem;
    private DropdownSingleSFCM.ViewHolder viewHolder;

    public DropdownSingleSFCM(EMDropdownPicker.EMDPBuilder emdpBuilder) {
        super(R.layout.item_form_dropdown);

        this.emdpBuilder = emdpBuilder;

        // register listener that tracks selected item (no need to pass as callback to entire form)
        this.emdpBuilder.setOnItemSelectionListener(new EMDropdownPicker.ItemSelectionListener() {
            @Override
            public void itemSelected(DropdownPickerItem item) {
                selectedItem = item;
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
     * Returns the last item the picker reported, or null if none has been reported.
     */
    public DropdownPickerItem getSelectedItem() {
        return this.selectedItem;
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
