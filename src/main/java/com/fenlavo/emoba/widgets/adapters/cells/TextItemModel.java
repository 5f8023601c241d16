package com.fenlavo.emoba.widgets.adapters.cells;

import android.app.Fragment;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.widgets.adapters.models.ListItemModel;
import com.fenlavo.emoba.widgets.controls.EMTextView;

/**
 * Cell that shows only its title.
 */
public class TextItemModel extends ListItemModel {

    TextItemModel(String label) {
        super(label, R.layout.item_model_text);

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
            // A recycled view must carry the ListViewHolder tag set by this class, or the cast
            // fails.
            holder = (ListViewHolder) convertView.getTag();
        }

        // Clears any click listener that a recycled row may still carry from another item.
        convertView.setOnClickListener(null);

        holder.txtLabel.setText(title);

        return convertView;
    }

    class ListViewHolder {

        EMTextView txtLabel;

        ListViewHolder(View row) {
            txtLabel = (EMTextView) row.findViewById(R.id.itemLabel);
        }
    }
}
