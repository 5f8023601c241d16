package com.fenlavo.emoba.widgets.adapters.cells.support;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.widgets.adapters.models.SListItemModel;
import com.fenlavo.emoba.widgets.controls.EMTextView;

/**
 *  Form copy
 *
 *  -   The view's OnCheckedChange listener keeps the checked state of the switch in this item,
 *      since there's no delegate to save the state
 */

public class SwitchSFCM extends SListItemModel {

    private String title;
    /**
     * Stays false unless the two-argument constructor is used. After that it follows the user's
     * toggles.
     */
    private boolean switchOn;
    private SwitchSFCM.ViewHolder viewHolder;

    /**
     * Default constructor sets switchOn to false.
     *
     * @param title
     */
    public SwitchSFCM(String title) {
        super(R.layout.item_form_switch);

        this.title = title;
    }

    public SwitchSFCM(String title, boolean switchOn) {
        super(R.layout.item_form_switch);

        this.switchOn = switchOn;
        this.title = title;
    }

    /*
   ViewHolder avoids inflating views as they would overlap in heights, and would reload the same
   view for every time a new one is created. ViewHolder pattern avoids this.
    */
    @Override
    public View setupCell(final Context context, View convertView, ViewGroup parent, Integer lytId, Fragment fragment) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;

        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            // The tag type is checked so that a row built for another item type is inflated again
            // rather than cast.
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = mInflater.inflate(lytId, parent, false);

            holder = new ViewHolder(convertView);

            convertView.setTag(holder);
        }

        this.viewHolder = holder;

        convertView.setOnClickListener(null);

        holder.txtTitle.setText(title);

        // detach the listener of a previous item before restoring this item's state on a recycled view
        holder.swSwitch.setOnCheckedChangeListener(null);
        holder.swSwitch.setChecked(switchOn);

        // Attached only after setChecked, so restoring the saved state does not trigger it. From
        // here on, user toggles are written to switchOn.
        holder.swSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchOn = isChecked;
            }
        });

        return convertView;
    }

    /**
     * Returns the constructor value until the switch is toggled, even if the cell has never been
     * bound.
     */
    public boolean isSwitchOn() {
        return this.switchOn;
    }

    class ViewHolder {

        EMTextView txtTitle;
        SwitchCompat swSwitch;

        ViewHolder(View row) {
            txtTitle = (EMTextView) row.findViewById(R.id.txtTitle);
            swSwitch = (SwitchCompat) row.findViewById(R.id.swSwitch);
        }
    }

    @Override
    public String getHash() {
        return null;
    }
}
