/*
 * A list entry with a label and a text field whose typed text is stored back on the entry, so it
 * outlives row recycling. Each row's holder owns a single text watcher, added once when the row is
 * inflated, and points it at whichever entry the row is currently bound to.
 */
package com.fenlavo.emoba.widgets.adapters.cells;

import android.app.Fragment;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.widgets.adapters.models.ListItemModel;
import com.fenlavo.emoba.widgets.controls.EMEditText;
import com.fenlavo.emoba.widgets.controls.EMTextView;

/**
 * The label, the hint and the text typed into the field are bound. Typed text is kept in this
 * item.
 */
public class EditTextItemModel extends ListItemModel {

    String hintText;
    /**
     * Null until the user types; afterwards holds the field's last full text.
     */
    String enteredText;

    EditTextItemModel(String label, String hintText) {
        super(label, R.layout.item_model_edit_text);

        this.hintText = hintText;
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

        holder.txtLabel.setText(title);
        holder.editText.setHint(hintText);
        // Unbinding before setText keeps the watcher from copying the new text into the entry this
        // row showed before: a row recycled from item A holding "foo" to item B with no text fires
        // afterTextChanged, and with boundItem null A keeps "foo".
        holder.boundItem = null;
        holder.editText.setText(enteredText);
        holder.boundItem = this;

        return convertView;
    }

    class ListViewHolder {

        EMTextView txtLabel;
        EMEditText editText;
        EditTextItemModel boundItem;

        ListViewHolder(View row) {
            txtLabel = (EMTextView) row.findViewById(R.id.itemLabel);
            editText = (EMEditText) row.findViewById(R.id.editText);
            // Added only here, once per inflated row, so rebinding never stacks watchers.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (boundItem != null) {
                        boundItem.enteredText = s.toString();
                    }
                }
            });
        }
    }
}
