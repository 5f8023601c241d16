/*
 * Expands or collapses a post's body when its See More/See Less button is tapped, choosing the
 * branch by the button's current label. Expanding shows the full description at up to 100 lines
 * and, in detail cells, the categories. Collapsing shows limitPostText's shortened text at 6 lines
 * and hides the categories.
 */
package com.fenlavo.brandintegrity.adapters

import android.view.View

import com.fenlavo.brandintegrity.models.ActivityCellModel
import com.fenlavo.brandintegrity.models.ActivityFeedItem

class SeeMoreClickListener(private var holder: ActivityAdapter.ViewHolder,
                           private var post: ActivityFeedItem,
                           private var model: ActivityCellModel) : View.OnClickListener {

    override fun onClick(view: View) {

        // If btnSeeMore is null, this comparison is false, so the tap always takes the collapse
        // branch.
        if (holder.btnSeeMore?.text == "See More") {

            if (holder.btnSeeMore != null) {
                holder.btnSeeMore!!.text = "See Less"
            }
            if (holder.txtPostBody != null) {
                holder.txtPostBody!!.text = post.description
            }
            if (holder.txtPostBody != null) {
                holder.txtPostBody!!.setMaxLines(100)
            }

            // Categories are shown or hidden only for ActivityDetail cells; other cell types keep
            // their current visibility.
            if (model.cellType == ActivityCellModel.CellType.ActivityDetail) {

                if (holder.containerCategories != null) {
                    holder.containerCategories!!.visibility = View.VISIBLE
                }
            }

        } else {

            if (holder.btnSeeMore != null) {
                holder.btnSeeMore!!.text = "See More"
            }
            if (holder.txtPostBody != null) {
                holder.txtPostBody!!.text = ActivityAdapter.limitPostText(post.description)
            }
            if (holder.txtPostBody != null) {
                holder.txtPostBody!!.setMaxLines(6)
            }

            if (model.cellType == ActivityCellModel.CellType.ActivityDetail) {

                if (holder.containerCategories != null) {
                    holder.containerCategories!!.visibility = View.GONE
                }
            }
        }
    }
}
