package com.fenlavo.brandintegrity.models.cells

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.brandintegrity.R
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.widgets.controls.EMTextView

class FormLinkCell(var label: String, var callback: Callback?, var valueColor: Int?): ListItemModel(R.layout.item_form_link) {
    /**
     * A link cell built this way always starts with the primary color.
     */
    constructor(label: String, value: Callback) : this(label, callback = value, valueColor = R.color.colorPrimary)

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

        // Reuses convertView only when it carries this class's holder; otherwise a new view is
        // inflated.
        if (convertView != null && convertView.tag is ProfileAboutViewHolder) {
            view = convertView
            holder = view.tag as ProfileAboutViewHolder

        } else {
            view = inflater.inflate(layoutResId!!, parent, false)
            holder = ProfileAboutViewHolder(view)
            view.tag = holder
        }

        holder.txtLabel.text = label
        // With a null valueColor, the label's text color is not set here.
        if (valueColor != null) {
            holder.txtLabel.setTextColor(ContextCompat.getColor(context, this@FormLinkCell.valueColor!!))
        }

        // Without a callback, a listener left from a recycled row is removed.
        if (this@FormLinkCell.callback != null) {
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The label is passed to the callback, so one callback can tell several link
                    // cells apart.
                    this@FormLinkCell.callback?.callback(this@FormLinkCell.label)
                }
            })
        } else {
            view.setOnClickListener(null)
            view.isClickable = false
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
    }

}
