package com.fenlavo.emoba.widgets.adapters.cells.support;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.widgets.adapters.models.SListItemModel;
import com.fenlavo.emoba.widgets.controls.EMEditText;
import com.fenlavo.emoba.widgets.controls.EMTextView;

import java.util.Objects;

/**
 * Form copy
 *
 *  - Constructors take in either title:String, title:String and value:String, or
 *    title:String, placeHolder:String and value:String.
 *
 *  - The entered text is kept in value by the text watcher.
 */

public class TextAreaSFCM extends SListItemModel {

    /**
     * Null or empty hides the title view.
     */
    private String title;
    private String placeholder;
    /**
     * Null unless it is passed to a constructor. After that it holds the latest text reported by
     * the watcher.
     */
    private String value;
    /**
     * Public so that code outside this class can reach the views of the row most recently bound.
     */
    public TextAreaSFCM.ViewHolder viewHolder;

    /*
        Keeps value in sync with the text area's content
    */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            value = s.toString();
        }
    };

    /**
     * With this constructor both value and placeholder stay null, so the text is cleared and the
     * hint is not set on bind.
     */
    public TextAreaSFCM(String title) {
        super(R.layout.item_form_text_area);

        this.title = title;
    }

    public TextAreaSFCM(String title, String value) {
        super(R.layout.item_form_text_area);

        this.value = value;
        this.title = title;
    }

    public TextAreaSFCM(String title, String placeholder, String value) {
        super(R.layout.item_form_text_area);

        this.placeholder = placeholder;
        this.value = value;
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

        if (this.title == null || Objects.equals(this.title, "")) {
            holder.txtTitle.setVisibility(View.GONE);
        } else {
            holder.txtTitle.setVisibility(View.VISIBLE);
            holder.txtTitle.setText(this.title);
        }

        // Detach the watcher of the item this row was last bound to, so setting the text below
        // does not write into that item's value.
        if (holder.textWatcher != null) {
            holder.etaValue.removeTextChangedListener(holder.textWatcher);
        }

        // A null value clears the field's current text.
        if (this.value != null) {
            holder.etaValue.setText(this.value);
        } else {
            holder.etaValue.setText("");
        }

        if (this.placeholder != null) {
            holder.etaValue.setHint(this.placeholder);
        }

        // Removing the watcher before adding it keeps the same watcher from being attached twice
        // when this item is bound to the same row again.
        holder.etaValue.removeTextChangedListener(this.textWatcher);
        holder.etaValue.addTextChangedListener(this.textWatcher);
        holder.textWatcher = this.textWatcher;

        return convertView;
    }

    class ViewHolder {

        EMTextView txtTitle;
        EMEditText etaValue;
        TextWatcher textWatcher;

        ViewHolder(View row) {
            txtTitle = (EMTextView) row.findViewById(R.id.txtTitle);
            etaValue = (EMEditText) row.findViewById(R.id.etaValue);
        }
    }

    @Override
    public String getHash() {
        return null;
    }
}
