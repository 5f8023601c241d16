/*
 * A list row model with a label and an editable text field whose contents are copied into value as
 * the user types. Unlike the recycling cells, setupCell inflates a new view on every call and
 * ignores convertView. Optional flags switch the field to phone or password input, and valueColor
 * gives a color resource for the text. The secondary constructor builds an empty field with a hint
 * and the default color, not in phone mode.
 */
package com.fenlavo.brandintegrity.models.cells

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.brandintegrity.R
import com.fenlavo.emoba.utils.EMPhoneNumberFormatter
import com.fenlavo.emoba.widgets.controls.EMEditText
import com.fenlavo.emoba.widgets.controls.EMTextView

class FormEditCell @JvmOverloads constructor(var label: String,
                   var value: String,
                   private val valueColor: Int? = R.color.text_color_med_gray,
                   var hint: String? = "",
                   private val isPassword: Boolean? = false,
                   private val isPhone: Boolean? = false):
        ListItemModel(R.layout.item_form_edit) {

        init {
                this.label = this.label ?: ""
                this.value = this.value ?: ""
                // A null hint passed in becomes "", so the field never receives a null hint.
                this.hint = this.hint ?: ""
        }

        constructor(label: String, hint: String, isPassword: Boolean?) : this(
                label = label,
                value = "",
                hint = hint,
                isPassword = isPassword
        )

    /**
     * Returns the view of this cell
     * @param context
     * @param convertView
     * @param parent
     */
    override fun setupCell(context: Context,
                           convertView: View?,
                           parent: ViewGroup,
                           layoutResId: Int?,
                           fragment: Fragment?): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // layoutResId must be non-null, or the !! throws.
        val view: View = inflater.inflate(layoutResId!!, parent, false)

        val txtLable = view.findViewById(R.id.txtLabel) as EMTextView
        val etValue: EMEditText? = view.findViewById(R.id.etValue) as EMEditText

        txtLable.text = label

        // An empty value leaves the field blank so the hint shows. Phone values are passed through
        // EMPhoneNumberFormatter before display.
        if (this@FormEditCell.value.count() > 0) {
            // isPhone is nullable; a null here throws, so callers must pass true or false.
            if (isPhone!!) {
                etValue?.setText(EMPhoneNumberFormatter.formatPhoneNo(this@FormEditCell.value))
            } else {
                etValue?.setText(this@FormEditCell.value)
            }
        }

        etValue?.clearTextChangedListeners()
        // The watcher is added after the initial setText, so filling the field does not rewrite
        // value. Only later edits copy the field's text back.
        etValue?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                this@FormEditCell.value = etValue!!.`val`()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })

        if (isPhone!! && etValue != null) {
            etValue.inputType = InputType.TYPE_CLASS_PHONE
        }

        etValue?.hint = hint

        // This runs after the phone check, so if both flags are true the password input type
        // replaces the phone type.
        if (isPassword!! && etValue != null) {
            etValue.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }

        // valueColor is a color resource id resolved through ContextCompat. Null keeps the
        // layout's own text color.
        if (valueColor != null && etValue != null) {
            etValue.setTextColor(ContextCompat.getColor(context, valueColor!!))
        }

        return view
    }
}
