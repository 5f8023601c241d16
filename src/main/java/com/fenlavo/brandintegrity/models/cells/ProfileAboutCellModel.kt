/*
 * Binds a label and a value into a row from item_profile_about, with the value tinted medium gray
 * unless another color resource, or null, is given. ListItemModel's overloads supply the layout
 * id. The holder kept in the view's tag lets a reused row skip the id lookups.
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

class ProfileAboutCellModel @JvmOverloads constructor(
        var label: String,
        var value: String,
        var valueColor: Int? = R.color.text_color_med_gray):ListItemModel(R.layout.item_profile_about) {

    override fun setupCell(context: Context, v: View?, parent: ViewGroup, layoutResId: Int?, fragment: Fragment?): View {
        var view = v
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val holder:ProfileAboutViewHolder
        if (view == null) {
            view = inflater.inflate(layoutResId!!, parent, false)
            holder = ProfileAboutViewHolder(view)
            view.tag = holder
        } else {
            // A non-null view must have been built by this class, since its tag is cast to this
            // holder type.
            holder = view.tag as ProfileAboutViewHolder
        }
        holder.txtLabel.text = label
        holder.txtValue.text = value
        // Null skips coloring, so the value keeps its prior color.
        if(valueColor != null)
            holder.txtValue.setTextColor(ContextCompat.getColor(context, valueColor!!))
        return view!!
    }
    inner class ProfileAboutViewHolder(view:View){
        internal var txtLabel: EMTextView = view.findViewById(R.id.txtLabel) as EMTextView
        internal var txtValue:EMTextView = view.findViewById(R.id.txtValue) as EMTextView
    }
}
