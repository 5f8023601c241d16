/*
 * Lists notifications with title, subtitle and date, and has an edit mode where a checkbox
 * replaces the arrow so items can be multi-selected. Selection is held twice: in each model's
 * selected flag and in selectedItemList. checkedItem keeps the two in step on each checkbox tap,
 * and clearSelectedItems empties both. Three optional callbacks report whether any item is
 * selected after a tap, the model removed by the delete button, and the tapped row's position.
 * Rows are recycled through DropdownViewHolder, so getView resets every state and listener on each
 * bind.
 */
package com.fenlavo.brandintegrity.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout

import com.brandintegrity.R
import com.daimajia.swipe.SwipeLayout
import com.fenlavo.brandintegrity.comms.BIDateUtils
import com.fenlavo.brandintegrity.models.NotificationModel
import com.fenlavo.brandintegrity.widgets.BICheckbox
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.widgets.controls.EMTextView

class NotificationAdapter(context: Context, items: List<NotificationModel>) : ArrayAdapter<NotificationModel>(context, R.layout.item_notification, items) {

    /**
     * Each callback is optional and set by its setter; a later call replaces the earlier one.
     */
    private var itemCheckedCallback: Callback? = null
    private var itemClickedCallback: Callback? = null
    private var itemDeletedCallback: Callback? = null
    private var inEditMode = false
    private val selectedItemList = ArrayList<NotificationModel>()
    /**
     * getCount and getItem read this field. It starts as the same list ArrayAdapter was given, so
     * remove() in the delete handler shrinks both. Reassigning it to a different list would leave
     * the two out of step.
     */
    internal var items: List<NotificationModel>? = items

    override fun getCount(): Int {
        return items!!.size
    }

    override fun getItem(location: Int): NotificationModel? {
        return items!![location]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val view: View
        val holder: DropdownViewHolder

        if (convertView == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.item_notification, parent, false)
            holder = DropdownViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as DropdownViewHolder
        }

        // getItem indexes items directly, so the position must be below getCount.
        val model = getItem(position)

        holder.txtItemTitle?.setText(model!!.title)
        holder.txtItemSubtitle?.setText(model!!.subtitle)
        holder.txtDate?.setText(BIDateUtils.getCellDateString(model!!.date))

        // Edit mode shows the checkbox in place of the arrow; setInEditMode triggers the redraw
        // that reaches this branch.
        if (inEditMode) {

            holder.checkbox?.visibility = View.VISIBLE

            holder.ivArrow?.visibility = View.GONE
        } else {
            holder.checkbox?.visibility = View.GONE

            holder.ivArrow?.visibility = View.VISIBLE
        }
        // The checked state comes from the model on every bind, so a recycled row never keeps a
        // previous item's tick.
        holder.checkbox?.isChecked = model!!.selected
        holder.checkbox?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The flag is toggled first, then selectedItemList is synced from it. The callback
                // then gets true when any item's flag is set, found by scanning items rather than
                // the tracking list.
                model!!.selected = !model!!.selected
                this@NotificationAdapter.checkedItem(model as NotificationModel)
                notifyDataSetChanged()

                if (itemCheckedCallback != null) {
                    itemCheckedCallback?.callback(this@NotificationAdapter.atLeastOneSelected())
                }
            }
        })
        holder.btnDelete?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // ArrayAdapter.remove edits the list the adapter was built with. The model is also
                // dropped from the selection, so getSelectedItems never returns a deleted item.
                remove(model)
                selectedItemList.remove(model!!)
                notifyDataSetChanged()

                if (itemDeletedCallback != null) {
                    itemDeletedCallback?.callback(model)
                }
            }
        })
        holder.bgView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // This is the position captured when the row was bound.
                itemClickedCallback?.callback(position)
            }
        })


        // Unread notifications are highlighted
        if (model!!.isNew) {
            holder.bgView?.setBackgroundColor(context.resources.getColor(R.color.white))
        } else {
            holder.bgView?.setBackgroundColor(context.resources.getColor(R.color.separator_color_lt))
        }


        return view

    }

    class DropdownViewHolder(v: View) {
        var ivArrow: ImageView? = null
        var checkbox: BICheckbox? = null
        var txtItemTitle: EMTextView? = null
        var txtItemSubtitle: EMTextView? = null
        var txtDate: EMTextView? = null
        var btnDelete: EMTextView? = null
        var swipeRevealLayout: SwipeLayout? = null
        var bgView: RelativeLayout? = null

        init {
            ivArrow = v.findViewById<View>(R.id.ivArrow) as ImageView
            checkbox = v.findViewById<View>(R.id.checkbox) as BICheckbox
            txtItemTitle = v.findViewById<View>(R.id.txtItemTitle) as EMTextView
            txtItemSubtitle = v.findViewById<View>(R.id.txtItemSubtitle) as EMTextView
            txtDate = v.findViewById<View>(R.id.txtDate) as EMTextView
            btnDelete = v.findViewById<View>(R.id.btnDelete) as EMTextView
            swipeRevealLayout = v.findViewById<View>(R.id.swipeLayout) as SwipeLayout
            bgView = v.findViewById<View>(R.id.bgView) as RelativeLayout
        }
    }

    /**
     * Scans every item's flag in turn and returns false for an empty list.
     */
    private fun atLeastOneSelected(): Boolean {
        for (item in items!!) {
            if (item.selected) {
                return true
            }
        }

        return false
    }

    /**
     * Keeps selectedItemList matching the flag without duplicates; contains relies on the model's
     * equality.
     */
    private fun checkedItem(model: NotificationModel) {
        if (model.selected) {
            if (!selectedItemList.contains(model)) {
                selectedItemList.add(model)
            }
        } else {
            if (selectedItemList.contains(model)) {
                selectedItemList.remove(model)
            }
        }
    }

    /**
     * Returns the live tracking list, so later taps and clears show through it.
     */
    fun getSelectedItems(): List<NotificationModel> {
        return selectedItemList
    }

    fun setInEditMode(inEditMode: Boolean) {
        this.inEditMode = inEditMode
        notifyDataSetChanged()
    }

    fun setItemCheckedCallback(itemCheckedCallback: Callback) {
        this.itemCheckedCallback = itemCheckedCallback
    }

    fun setItemDeletedCallback(itemDeletedCallback: Callback) {
        this.itemDeletedCallback = itemDeletedCallback
    }

    fun setItemClickedCallback(itemClickedCallback: Callback) {
        this.itemClickedCallback = itemClickedCallback
    }

    /**
     * Clears both the tracking list and every item's flag, and reports that none is selected. No
     * redraw happens here, so the caller must refresh to show unchecked boxes.
     */
    fun clearSelectedItems() {
        selectedItemList.clear()
        for (item in items!!) {
            item.selected = false
        }
        itemCheckedCallback?.callback(false)
    }
}
