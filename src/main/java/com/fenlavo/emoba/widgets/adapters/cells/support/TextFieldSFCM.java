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
 *  Form Copy
 *
 *  -   Constructors take just a title, a title with value and optionsBuilder, or a title with
 *      placeholder and value. The title may be null, in which case it is hidden.
 *
 *  -   The entered text can be retrieved with getValue().
 */

public class TextFieldSFCM extends SListItemModel {

    /**
     * Null or empty hides the title view.
     */
    private String title;
    private String placeholder;
    /**
     * Null unless the constructor that takes a builder is used.
     */
    private EMEditText.EditTextOptionsBuilder optionsBuilder;
    public TextFieldSFCM.ViewHolder viewHolder;

    /*
        Updated by the text watcher whenever the string value of the field is changed.
    */
    private String value;

    public TextFieldSFCM(String title) {
        super(R.layout.item_form_text_field);

        this.title = title;
    }

    /**
     * A literal null as the third argument is ambiguous between this constructor and the one
     * below, so it needs a cast.
     */
    public TextFieldSFCM(String title, String value, EMEditText.EditTextOptionsBuilder optionsBuilder) {
        super(R.layout.item_form_text_field);

        this.optionsBuilder = optionsBuilder;
        this.value = value;
        this.title = title;
    }

    public TextFieldSFCM(String title, String placeholder, String value) {
        super(R.layout.item_form_text_field);

        this.placeholder = placeholder;
        this.value = value;
        this.title = title;
    }

    /*
        Keeps value in sync with the text field's content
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

    /*
    ViewHolder avoids inflating views as they would overlap in heights, and would reload the same
    view for every time a new one is created. ViewHolder pattern avoids this.
     */
    @Override
    public View setupCell(final Context context, View convertView, ViewGroup parent, Integer lytId, Fragment fragment) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;
        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = mInflater.inflate(lytId, parent, false);

            holder = new ViewHolder(convertView);

            convertView.setTag(holder);
        }

        this.viewHolder = holder;

        convertView.setOnClickListener(null);

        if (this.title == null || Objects.equals(this.title, "")) {
            // hide the title if there is none
            holder.txtTitle.setVisibility(View.GONE);
        } else {
            holder.txtTitle.setVisibility(View.VISIBLE);
            holder.txtTitle.setText(this.title);
        }

        // Detach the watcher this row last carried before its text is changed for this item.
        if (holder.boundWatcher != null) {
            holder.etValue.removeTextChangedListener(holder.boundWatcher);
        }

        // Called on every bind, even when optionsBuilder is null.
        holder.etValue.setupFromBuilder(this.optionsBuilder);

        // A null value clears the field's current text.
        if (this.value != null) {
            holder.etValue.setText(this.value);
        } else {
            holder.etValue.setText("");
        }

        if (this.placeholder != null) {
            holder.etValue.setHint(this.placeholder);
        }

        // The row remembers the watcher it carries so it can be detached when the row is bound again.
        holder.etValue.addTextChangedListener(this.textWatcher);
        holder.boundWatcher = this.textWatcher;

        return convertView;
    }

    /**
     * Returns the constructor value until the user edits the field, then the latest text. It is
     * null if no value was given and the field was never edited.
     */
    public String getValue() {
        return this.value;
    }

    /**
     * Public, together with its fields, so that outside code can reach the views through
     * viewHolder.
     */
    public class ViewHolder {

        public EMTextView txtTitle;
        public EMEditText etValue;
        TextWatcher boundWatcher;

        ViewHolder(View row) {
            txtTitle = (EMTextView) row.findViewById(R.id.txtTitle);
            etValue = (EMEditText) row.findViewById(R.id.etValue);
        }
    }

    @Override
    public String getHash() {
        return null;
    }
}
