/*
 * Renders a list of ListItemModel rows by letting each item build its own view through setupCell.
 * The owning Fragment is passed on only when the second constructor supplied one.
 */
package com.fenlavo.brandintegrity.adapters

import android.content.Context
import android.support.v4.app.Fragment
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView

import com.brandintegrity.R
import com.fenlavo.brandintegrity.models.cells.ListItemModel

open class BaseArrayAdapter  : ArrayAdapter<ListItemModel> {

    var data : List<ListItemModel> = emptyList()
    var fragment : Fragment? = null

    /**
     * The item_gallery layout given to the superclass is never inflated by getView; each row comes
     * entirely from setupCell.
     */
    constructor(context: Context, data: List<ListItemModel>) : super(context, R.layout.item_gallery, data) {
        this.data = data
    }

    constructor(context: Context, data: List<ListItemModel>, fragment: Fragment) : super(context, R.layout.item_gallery, data) {
        this.data = data
        this.fragment = fragment
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)

        // A non-null fragment selects the four-argument setupCell overload, so models can reach
        // the fragment when it exists.
        val view = if (fragment != null) {
            item?.setupCell(context, convertView, parent, fragment!!)
        } else {
            item?.setupCell(context, convertView, parent)
        }
        return view!!
    }
    class ViewHolder {
        var ivImage: ImageView? = null
        var ivChecked: ImageView? = null

    }
}
