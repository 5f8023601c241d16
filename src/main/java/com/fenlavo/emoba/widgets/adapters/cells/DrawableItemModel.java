/*
 * A list entry that shows one drawable resource in an image row and shows a toast with its label
 * when the row is tapped. setupCell reuses a recycled row through the holder stored in its tag,
 * inflating only when no row is given.
 */
package com.fenlavo.emoba.widgets.adapters.cells;

import android.app.Fragment;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.widgets.adapters.models.ListItemModel;

public class DrawableItemModel extends ListItemModel {

    /**
     * Resource id of the image; it is unboxed by setImageResource, so it must not be null.
     */
    Integer drawableId;

    DrawableItemModel(String label, Integer drawableId) {
        super(label, R.layout.item_model_image);

        this.drawableId = drawableId;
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
            // Inflates whichever layout id the caller passes as lytId.
            convertView = mInflater.inflate(lytId, parent, false);

            holder = new ListViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (ListViewHolder) convertView.getTag();
        }

        holder.imgView.setImageResource(drawableId);

        // Replaced on each bind, so a recycled row toasts the title of the entry it now shows, not
        // the one it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, "Image Clicked: " + title, Toast.LENGTH_LONG).show();
            }
        });

        return convertView;
    }

    class ListViewHolder {

        ImageView imgView;

        ListViewHolder(View row) {
            imgView = (ImageView) row.findViewById(R.id.imgView);
        }
    }
}
