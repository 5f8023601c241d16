/*
 * A blank list row whose height is set per entry, in dp, and which does nothing when tapped. The
 * holder caches the spacer view so recycled rows only need their height updated.
 */
package com.fenlavo.emoba.widgets.adapters.cells;

import android.app.Fragment;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.utils.EMDrawingUtils;
import com.fenlavo.emoba.widgets.adapters.models.ListItemModel;

public class SpacerItemModel extends ListItemModel {

    /**
     * Height in dp; null keeps whatever height the row already has, which on a recycled row is the
     * height of the spacer it last showed.
     */
    Integer height;

    SpacerItemModel(Integer height) {
        super("", R.layout.item_model_spacer);

        this.height = height;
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
            holder = (ListViewHolder) convertView.getTag();
        }

        convertView.setOnClickListener(null);

        if (this.height != null) {
            holder.spacer.getLayoutParams().height = EMDrawingUtils.dpToPx(context, this.height);
            // Assigning to the layout params alone does not remeasure the view; requestLayout
            // makes the new height take effect.
            holder.spacer.requestLayout();
        }

        return convertView;
    }

    class ListViewHolder {

        View spacer;

        ListViewHolder(View row) {
            spacer = row.findViewById(R.id.spacer);
        }
    }
}
