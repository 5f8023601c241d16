/*
 * Adapts a list of ListItemModel entries for a list view, letting each entry build and bind its
 * own row. The fragment and context given at construction are handed to every entry on each
 * getView call.
 */
package com.fenlavo.emoba.widgets.adapters;

import android.app.Fragment;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.fenlavo.emoba.widgets.adapters.models.ListItemModel;

import java.util.List;

/**
 * Overrides ArrayAdapter's getView(position, view, parent) method to
 * invoke the corresponding item's setupCell(context, view, parent, fragment) method
 */
public class BaseArrayAdapter extends ArrayAdapter<ListItemModel> {

    Fragment fragment = null;
    Context context = null;
    List<ListItemModel> data = null;

    public BaseArrayAdapter(Fragment fragment, Context context, List<ListItemModel> data) {
        // The -1 layout id is never inflated by getView, since getView is overridden and each
        // entry supplies its own row.
        super(context, -1, data);
        this.fragment = fragment;
        this.context = context;
        this.data = data;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItemModel itemModel = getItem(position);

        // A null entry leaves the incoming recycled row as it was.
        if(itemModel != null) {
            return itemModel.setupCell(context, convertView, parent, this.fragment);
        }

        return convertView;
    }
}
