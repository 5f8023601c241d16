package com.fenlavo.emoba.widgets.adapters.cells.support;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.widgets.adapters.models.SListItemModel;
import com.fenlavo.emoba.widgets.controls.EMTextView;

/**
 * Form Copy
 *
 * Shows a single text label.
 */

public class TextItemModel extends SListItemModel {

    /**
     * The text shown in the label. It is set again on every bind.
     */
    private String title;

    public TextItemModel(String title) {
        // Uses the same layout as the cells package's TextItemModel.
        super(R.layout.item_model_text);

        this.title = title;
    }

    /*
    ViewHolder avoids inflating views as they would overlap in heights, and would reload the same
    view for every time a new one is created. ViewHolder pattern avoids this.
     */
    @Override
    public View setupCell(final Context context, View convertView, ViewGroup parent, Integer lytId, Fragment fragment) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ListViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(lytId, parent, false);

            holder = new ListViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            // Unlike the other form cells, the tag type is not checked here. A recycled view must
            // carry this class's ListViewHolder, or the cast fails.
            holder = (ListViewHolder) convertView.getTag();
        }

        // Clears any click listener that a recycled row may still carry from another item.
        convertView.setOnClickListener(null);

        holder.txtLabel.setText(this.title);

        return convertView;
    }

    class ListViewHolder {

        EMTextView txtLabel;

        ListViewHolder(View row) {
            txtLabel = (EMTextView) row.findViewById(R.id.itemLabel);
        }
    }

    @Override
    public String getHash() {
        return null;
    }
}
