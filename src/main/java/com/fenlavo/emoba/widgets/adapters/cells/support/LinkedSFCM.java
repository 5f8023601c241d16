package com.fenlavo.emoba.widgets.adapters.cells.support;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.delegates.Callback;
import com.fenlavo.emoba.widgets.adapters.models.SListItemModel;
import com.fenlavo.emoba.widgets.controls.EMTextView;

/**
 * Form copy
 *
 * Shows a title; clicking the cell passes this item to the given callback.
 */

public class LinkedSFCM extends SListItemModel {

    /**
     * May be null, in which case clicks do nothing.
     */
    private Callback callback;
    private LinkedSFCM.ViewHolder viewHolder;

    public String title;

    public LinkedSFCM(String title, Callback callback) {
        super(R.layout.item_form_linked);
        this.callback = callback;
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

        holder.txtTitle.setText(title);

        // A new listener is set on every bind so that a click on a recycled row reports this item.
        // The item itself is passed, not the view.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.callback(LinkedSFCM.this);
                }
            }
        });

        return convertView;
    }

    class ViewHolder {

        EMTextView txtTitle;

        ViewHolder(View row) {
            txtTitle = (EMTextView) row.findViewById(R.id.txtTitle);
        }
    }


    @Override
    public String getHash() {
        return null;
    }
}
