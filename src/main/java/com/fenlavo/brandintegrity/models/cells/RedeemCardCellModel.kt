/*
 * Builds a list cell with a card image and up to four denomination labels. On first use, setupCell
 * inflates the layout and stores its view lookups in a holder kept as the view's tag. When a
 * recycled view is passed in, that holder is reused. It then sets the image and shows one label
 * per denomination, resetting label visibility on each bind so a reused view does not keep labels
 * from an earlier item.
 */
package com.fenlavo.brandintegrity.models.cells

import android.content.Context
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.brandintegrity.R
import com.fenlavo.emoba.widgets.controls.EMTextView

/**
 * cardResourceId is the image resource put on ivCard. The denominations fill the labels in list
 * order, first to fourth.
 */
class RedeemCardCellModel(
    var cardResourceId: Int,
    var denominations: List<String>
) : ListItemModel(R.layout.item_redeem_card)
{
    /**
     * cellLayoutId must be non-null whenever convertView is null, or the !! throws. The fragment
     * argument is not used here.
     */
    override fun setupCell(context: Context, convertView: View?, parent: ViewGroup, cellLayoutId: Int?, fragment: Fragment?): View {

        var mConvertView: View? = null
        var viewHolder: ProfileAboutViewHolder? = null

        val inflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Passing false for attachToRoot lets the parent supply layout params without adding the
        // view, since the caller adds the returned view itself.
        if (convertView == null) {
            mConvertView = inflater.inflate(cellLayoutId!!, parent, false)
            viewHolder = ProfileAboutViewHolder(mConvertView)
            // Keeping the holder in the tag means later binds of this view skip the findViewById
            // lookups.
            mConvertView!!.tag = viewHolder
        } else {
            mConvertView = convertView
            // A recycled view is assumed to come from this method. A view with any other tag
            // throws ClassCastException here.
            viewHolder = convertView.tag as ProfileAboutViewHolder
        }

        viewHolder!!.ivCard.setImageResource(cardResourceId)
        // For example, ["10", "25"] puts "10" in label one and "25" in label two, shows label two,
        // and hides labels three and four. Label one's visibility is never changed.
        when (denominations.size) {
            1 -> {
                viewHolder!!.denomination1.text = denominations[0]
                viewHolder!!.denomination2.visibility = View.GONE
                viewHolder!!.denomination3.visibility = View.GONE
                viewHolder!!.denomination4.visibility = View.GONE
            }
            2 -> {
                viewHolder!!.denomination1.text = denominations[0]
                viewHolder!!.denomination2.text = denominations[1]
                viewHolder!!.denomination2.visibility = View.VISIBLE
                viewHolder!!.denomination3.visibility = View.GONE
                viewHolder!!.denomination4.visibility = View.GONE
            }
            3 -> {
                viewHolder!!.denomination1.text = denominations[0]
                viewHolder!!.denomination2.text = denominations[1]
                viewHolder!!.denomination3.text = denominations[2]
                viewHolder!!.denomination2.visibility = View.VISIBLE
                viewHolder!!.denomination3.visibility = View.VISIBLE
                viewHolder!!.denomination4.visibility = View.GONE
            }
            4 -> {
                viewHolder!!.denomination1.text = denominations[0]
                viewHolder!!.denomination2.text = denominations[1]
                viewHolder!!.denomination3.text = denominations[2]
                viewHolder!!.denomination4.text = denominations[3]
                viewHolder!!.denomination2.visibility = View.VISIBLE
                viewHolder!!.denomination3.visibility = View.VISIBLE
                viewHolder!!.denomination4.visibility = View.VISIBLE
            }
            else -> {

            }
        }

        return mConvertView
    }

    /**
     * Does the findViewById lookups once per inflated view. As an inner class, each holder also
     * keeps a reference to the model that created it.
     */
    inner class ProfileAboutViewHolder(view: View) {
        internal var ivCard: ImageView = view.findViewById(R.id.ivCard)
        internal var denomination1: EMTextView = view.findViewById(R.id.denomination1)
        internal var denomination2: EMTextView = view.findViewById(R.id.denomination2)
        internal var denomination3: EMTextView = view.findViewById(R.id.denomination3)
        internal var denomination4: EMTextView = view.findViewById(R.id.denomination4)
    }
}
