/*
 * Binds a label and a value into a list row inflated from item_form_view_only. It is reached
 * through ListItemModel's setupCell overloads, which hand this model's layout id to the override.
 * A holder kept in the view's tag saves the id lookups when a row is reused.
 */
package com.fenlavo.brandintegrity.models.cells

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.brandintegrity.R
import com.fenlavo.emoba.widgets.controls.EMTextView

class FormViewOnlyCell @JvmOverloads constructor(
        var label: String,
        var value: String,
        var valueColor: Int? = R.color.colorAccentLight):ListItemModel(R.layout.item_form_view_only) {

    override fun setupCell(context: Context, view: View?, parent: ViewGroup, layoutResId: Int?, fragment: Fragment?): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val result: View
        val holder: ProfileAboutViewHolder

        // Testing the tag type, not only null, means a reused view built by another cell model is
        // inflated afresh instead of cast.
        if (view == null || view.tag !is ProfileAboutViewHolder) {
            result = inflater.inflate(layoutResId!!, parent, false)
            holder = ProfileAboutViewHolder(result)
            result.tag = holder
        } else {
            result = view
            holder = view.tag as ProfileAboutViewHolder
        }

        holder.txtLabel.text = label
        holder.tvValue.text = value

        // A null color leaves the text color as the layout set it, or as a reused row last had it.
        if (valueColor != null)
            holder.tvValue.setTextColor(ContextCompat.getColor(context, valueColor!!))

        return result
    }
    inner class ProfileAboutViewHolder(view:View){
        internal var txtLabel: EMTextView = view.findViewById(R.id.txtLabel) as EMTextView
        internal var tvValue:EMTextView = view.findViewById(R.id.tvValue) as EMTextView
    }
}
