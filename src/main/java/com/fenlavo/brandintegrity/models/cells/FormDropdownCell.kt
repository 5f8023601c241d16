/*
 * A list row model that shows a label over a spinner of fixed string choices and remembers the
 * chosen string in selectedValue. setupCell reuses a recycled row whose tag holds a
 * ProfileAboutViewHolder, or else inflates the layout and tags the new view with one. It then
 * binds the label, attaches a fresh adapter over values, restores the saved choice and installs a
 * listener that writes each pick back into selectedValue.
 */
package com.fenlavo.brandintegrity.models.cells

import android.content.Context
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

import com.brandintegrity.R
import com.fenlavo.emoba.widgets.controls.EMTextView

class FormDropdownCell(var label: String? = "", var values: List<String>):
        ListItemModel(R.layout.item_form_dropdown) {
    var selectedValue: String? = ""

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

        val holder: ProfileAboutViewHolder
        val view: View

        // A recycled view is reused only if its tag has this holder type; a row left by any other
        // kind of cell is inflated afresh.
        if (convertView != null && convertView.tag is FormDropdownCell.ProfileAboutViewHolder) {
            view = convertView
            holder = view.tag as FormDropdownCell.ProfileAboutViewHolder

        } else {
            // layoutResId must be non-null, or the !! throws.
            view = inflater.inflate(layoutResId!!, parent, false)
            holder = ProfileAboutViewHolder(view)
            view.tag = holder
        }

        holder.txtLabel.text = this@FormDropdownCell.label

        // The adapter is rebuilt on every bind, so a recycled spinner always lists this cell's
        // values rather than those of the row it came from.
        val adapter = ArrayAdapter(context, R.layout.item_form_dropdown_text, this@FormDropdownCell.values)
        adapter.setDropDownViewResource(R.layout.item_spinner)
        holder.spinner.adapter = adapter

        // With no matching selectedValue (such as the default empty string), no selection is set.
        // For values ["A","B","C"] and selectedValue "B", indexOf gives 1 and the spinner shows
        // "B". With duplicates, the first match wins.
        if (this@FormDropdownCell.values.contains(this@FormDropdownCell.selectedValue)) {
            holder.spinner.setSelection(this@FormDropdownCell.values.indexOf(this@FormDropdownCell.selectedValue))
        }

        holder.spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // position indexes values directly because the adapter wraps that same list.
                this@FormDropdownCell.selectedValue = this@FormDropdownCell.values[position]
            }

            // Clearing the selection leaves selectedValue at its last value.
            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }

        return view
    }

    /**
     * This view holder is used to provide a lookup cache to avoid repeated calls to findViewById() during the execution of ListView.
     * @param view the root view of this cell
     * @constructor
     */
    inner class ProfileAboutViewHolder(view: View) {
        /**
         * The name label of this cell
         */
        internal var txtLabel: EMTextView = view.findViewById(R.id.txtLabel) as EMTextView

        /**
         * The dropdown of this cell
         */
        internal var spinner: Spinner = view.findViewById(R.id.formSpinner) as Spinner
    }
}
