package com.fenlavo.brandintegrity.models.cells

import android.content.Context
import android.support.v4.app.Fragment
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.brandintegrity.R

/**
 * spacing is in dp and becomes the spacer's height.
 */
class FormSpaceCell(var spacing: Int): ListItemModel(R.layout.item_form_space) {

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

        if (convertView != null && convertView.tag is ProfileAboutViewHolder) {
            view = convertView
            holder = view.tag as ProfileAboutViewHolder

        } else {
            view = inflater.inflate(layoutResId!!, parent, false)
            holder = ProfileAboutViewHolder(view)
            view.tag = holder
        }

        // Converts dp to pixels and truncates. Example: spacing 10 at density 1.5 gives 15 px; at
        // density 1.33 it gives 13.3, which becomes 13.
        holder.spacer.layoutParams.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                spacing.toFloat(),
                context.resources.displayMetrics
        ).toInt()
        // Changing the height inside the existing layout params does not trigger a layout pass by
        // itself, so one is requested.
        holder.spacer.requestLayout()

        return view
    }

    /**
     * This view holder is used to provide a lookup cache to avoid repeated calls to findViewById() during the execution of ListView.
     * @param view the root view of this cell
     * @constructor
     */
    inner class ProfileAboutViewHolder(view: View) {
        /**
         * The spacer view of this cell
         */
        var spacer: View  = view.findViewById(R.id.spacer)
    }
}
