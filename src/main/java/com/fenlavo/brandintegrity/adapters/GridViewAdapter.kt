/*
 * Shows image items as square grid cells loaded with Glide, marking selected items with a check
 * icon and a highlighted background. Rows are recycled through a ViewHolder kept in the view tag.
 * The mode field decides whether position 0 shows the camera drawable instead of that item's
 * image, so callers set it before the grid draws.
 */
package com.fenlavo.brandintegrity.adapters

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView

import com.brandintegrity.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.fenlavo.brandintegrity.fragments.recognition.ImagePickerModalFragment
import com.fenlavo.brandintegrity.models.ImageItem

class GridViewAdapter(context: Context, var data: List<ImageItem>) : ArrayAdapter<ImageItem>(context, R.layout.item_gallery, data) {

    /**
     * In ImagePicker mode the first item is drawn as the camera cell; any other mode shows item
     * 0's own image.
     */
    var mode = ImagePickerModalFragment.DisplayMode.ImagePicker

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        var row: View? = null
        val layoutResourceId = R.layout.item_gallery
        // The parent must be a GridView; each new cell is sized columnWidth by columnWidth, so
        // cells come out square.
        val columnWidth = (parent as GridView).columnWidth

        if (convertView == null) {
            // Inflating needs the context to be an Activity, or this cast throws.
            val inflater = (context as Activity).layoutInflater
            row = inflater.inflate(layoutResourceId, parent, false)
            row!!.layoutParams = ViewGroup.LayoutParams(columnWidth, columnWidth)
            holder = ViewHolder()
            holder.ivChecked = row.findViewById<View>(R.id.ivChecked) as ImageView
            holder.ivImage = row.findViewById<View>(R.id.ivImage) as ImageView
            row.tag = holder
        } else {
            row = convertView
            holder = row.tag as ViewHolder
        }


        // Item 0 is read even when it is shown as the camera cell, so its selected flag still
        // drives the check icon and background below.
        val item = data[position]


        // In picker mode the first cell is the camera shortcut
        if (position == 0 && mode == ImagePickerModalFragment.DisplayMode.ImagePicker) {
            Glide.with(context)
                    .load(R.drawable.camera)
                    .centerCrop()
                    .placeholder(R.drawable.gallery_icon)
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.ivImage!!)
        }
        else {
            Glide.with(context)
                    .load(item.imageUrl)
                    .centerCrop()
                    .placeholder(R.drawable.gallery_icon)
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.ivImage!!)
        }


        holder.ivChecked?.visibility = if (item.selected) View.VISIBLE else View.GONE

        if (item.selected) {
            row.setBackgroundResource(R.drawable.image_selected_bg)
        }
        else {
            // A recycled row may still carry the highlight from an item it showed before, so the
            // background is cleared here.
            row.background = null
        }



        return row
    }

    class ViewHolder {
        var ivChecked: ImageView? = null
        var ivImage: ImageView? = null
    }
}
