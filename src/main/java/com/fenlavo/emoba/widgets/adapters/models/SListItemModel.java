/*
 * Base model for list rows built against support-library Fragments. The shorter setupCell
 * overloads forward to the five-argument form when layoutResId is set, and otherwise return a
 * blank View. Subclasses such as TitleSFCM replace that form with their own binding, and every
 * subclass must supply getHash.
 */
package com.fenlavo.emoba.widgets.adapters.models;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.widgets.controls.EMTextView;

public abstract class SListItemModel {
    public Integer layoutResId;
    /**
     * Public flag that starts false; nothing in this class reads or changes it afterwards.
     */
    public boolean didAnimate = false;

    public SListItemModel() {
    }

    public SListItemModel(Integer layoutResId) {
        this.layoutResId = layoutResId;
    }

    public View setupCell(Context context, View convertView, ViewGroup parent) {
        if (layoutResId != null) {
            return setupCell(context, convertView, parent, layoutResId, null);
        } else {
            return new View(context);
        }
    }

    public View setupCell(Context context, View convertView, ViewGroup parent, Fragment currentFragment) {
        if (layoutResId != null) {
            return setupCell(context, convertView, parent, layoutResId, currentFragment);
        } else {
            return new View(context);
        }
    }

    /**
     * Recycles convertView through its ListViewHolder tag and inflates only when none is given.
     * The label is always cleared to an empty string, since this model holds no text.
     */
    public View setupCell(Context context, View convertView, ViewGroup parent, Integer layoutResId, Fragment currentFragment) {
        LayoutInflater inflater = (LayoutInflater)  context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ListViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, parent, false);
            viewHolder = new ListViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ListViewHolder) convertView.getTag();
        }

        viewHolder.txtLabel.setText("");

        return convertView;
    }

    public void update(SListItemModel listItemModel) {

    }

    public abstract String getHash();

    class ListViewHolder {


        EMTextView txtLabel;

        public ListViewHolder (View v) {
            txtLabel = (EMTextView) v.findViewById(R.id.txtLabel);
        }

    }

}
