/*
 * Shows a list of ToolbarDropdownItem rows in a dropdown. getCount and getItem read the adapter's
 * own data field. getView inflates item_dropdown only when no recycled row is given, and keeps the
 * row's child views in a DropdownViewHolder stored as the view tag. It then fills in the title,
 * the subtitle, an icon loaded by Glide and a checkmark for selected items.
 */
package com.fenlavo.brandintegrity.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import com.brandintegrity.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.fenlavo.brandintegrity.models.ToolbarDropdownItem
import com.fenlavo.emoba.widgets.controls.EMTextView

class ToolbarDropdownAdapter(context: Context, data: List<ToolbarDropdownItem>) : ArrayAdapter<ToolbarDropdownItem>(context, R.layout.item_dropdown, data) {

    /**
     * Count and items come from this field, not from ArrayAdapter's own storage, so setting it to
     * null makes getCount and getItem throw NullPointerException through the !! operator.
     */
    internal var data: List<ToolbarDropdownItem>? = data

    /**
     * Finds the four child views once, when a row is inflated, so reused rows skip findViewById.
     */
    internal class DropdownViewHolder(v: View) {
        var ivIcon: ImageView? = null
        var ivCheckbox: ImageView? = null
        var txtItemTitle: EMTextView? = null
        var txtItemSubtitle: EMTextView? = null

        init {
            this.ivIcon = v.findViewById(R.id.ivIcon) as ImageView
            this.ivCheckbox = v.findViewById(R.id.ivCheckbox) as ImageView
            this.txtItemTitle = v.findViewById(R.id.txtItemTitle) as EMTextView
            this.txtItemSubtitle = v.findViewById(R.id.txtItemSubtitle) as EMTextView
        }
    }

    override fun getCount(): Int {
        return data!!.size
    }

    override fun getItem(position: Int): ToolbarDropdownItem? {
        return data!![position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val holder: DropdownViewHolder
        if (convertView == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = inflater.inflate(R.layout.item_dropdown, parent, false)

            holder = DropdownViewHolder(convertView)
            convertView!!.tag = holder
        } else {
            // A recycled row already carries the holder that was put in its tag when it was
            // inflated.
            holder = convertView.tag as DropdownViewHolder
        }

        val item = getItem(position)!!
        holder.txtItemTitle?.text = item.title
        holder.txtItemSubtitle?.text = item.subtitle

        // The placeholder icon shows until the URL loads, and DiskCacheStrategy.ALL keeps both the
        // source image and the cropped result on disk.
        Glide
                .with(context)
                .load(item.imageUrl)
                .centerCrop()
                .placeholder(R.drawable.scott_icon)
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.ivIcon!!)

        // Both branches set the visibility because a recycled row keeps whatever state its
        // previous item left it in.
        if(item.selected){
            holder.ivCheckbox?.visibility = View.VISIBLE

        } else {
            holder.ivCheckbox?.visibility = View.GONE

        }

        return convertView!!
    }


}
