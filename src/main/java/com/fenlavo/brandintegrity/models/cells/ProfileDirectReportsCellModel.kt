/*
 * Builds one list row for a direct report, showing the full name, an optional title, an optional
 * point count and an avatar. The first constructor takes an image resource and leaves userId as
 * ""; the second takes an image URL and a userId. setupCell inflates a new row or reuses a
 * recycled one through the view holder stored in its tag. It then fills the fields, hiding any
 * that are null.
 */
package com.fenlavo.brandintegrity.models.cells

import android.content.Context
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.brandintegrity.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.fenlavo.emoba.widgets.controls.EMTextView

class ProfileDirectReportsCellModel : ListItemModel
{
    var userId = ""
    var imageResId: Int? = null
    var fullName: String
    var userRole: String? = null
    var numPoints: Int? = null
    var imageUrl: String? = null

    constructor(imageResId: Int?, fullName: String, userRole: String, numPoints: Int?)
        : super(R.layout.item_profile_direct_report)
    {
        this.imageResId = imageResId
        this.fullName = fullName
        this.userRole = userRole
        this.numPoints = numPoints
    }

    constructor(imageUrl: String?, fullName: String, userRole: String?, numPoints: Int?, userId: String)
            : super(R.layout.item_profile_direct_report)
    {
        this.imageUrl = imageUrl
        this.fullName = fullName
        this.userRole = userRole
        this.numPoints = numPoints
        this.userId = userId
    }

    // A new row needs a non-null layoutResId or it throws; a recycled view must carry this class's
    // holder in its tag, or the cast throws.
    override fun setupCell(context: Context, view: View?, parent: ViewGroup, layoutResId: Int?, fragment: Fragment?): View
    {
        // get a reference to the layout inflater service
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        var cellView = view

        // inflate the relevant layout resource for the controller if it's a new item
        var viewHolder: ProfileDirectReportsViewHolder

        if (cellView == null)
        {
            if (layoutResId == null) throw NullPointerException()
            cellView = inflater.inflate(layoutResId, parent, false) as View
            viewHolder = ProfileDirectReportsViewHolder(cellView)
            cellView.tag = viewHolder
        } else
        {
            viewHolder = view!!.tag as ProfileDirectReportsViewHolder
        }

        viewHolder.txtUserName.text = fullName
        // The text is only set when a role exists, so a recycled row may keep an old title. The
        // visibility line below hides that stale title whenever userRole is null.
        userRole?.let { viewHolder.txtTitle.text = it }
        viewHolder.txtTitle.visibility = if (userRole == null) View.GONE else View.VISIBLE

        if (numPoints != null)
        {
            // For example, numPoints 12 displays "12 Points".
            viewHolder.txtPoints.text = "" + numPoints.toString() + " Points"
        }
        // Visibility is reset on every bind so a recycled row never shows a stale point count.
        viewHolder.txtPoints.visibility = if (numPoints == null) View.GONE else View.VISIBLE

        // A non-null imageUrl always takes precedence over imageResId; placeholder_post is shown
        // while the image loads.
        Glide.with(context).load(if (imageUrl != null) imageUrl else imageResId)
                .centerCrop()
                .placeholder(R.drawable.placeholder_post)
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(viewHolder.ivUserIcon)

        return cellView
    }

    // Inner class to provide a view holder design pattern for this cell
    inner class ProfileDirectReportsViewHolder(view: View)
    {
        internal var ivUserIcon = view.findViewById(R.id.ivUserIcon) as ImageView
        internal var txtUserName = view.findViewById(R.id.txtUserName) as EMTextView
        internal var txtTitle = view.findViewById(R.id.txtTitle) as EMTextView
        internal var txtPoints = view.findViewById(R.id.txtPoints) as EMTextView
    }
}
