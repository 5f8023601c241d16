/*
 * Shows a list of checkable options split into groups, each group led by a header row. Each tap
 * reads the group's current count of selected items from the data list, then toggles the item's
 * selected flag or refuses to, and keeps selectedItems in step. checkCallback fires after every
 * tap so the host can re-run isValid, which requires every group marked required to have at least
 * one selected item.
 */
package com.fenlavo.brandintegrity.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView

import com.brandintegrity.R
import com.fenlavo.brandintegrity.fragments.base.BIBaseFragment
import com.fenlavo.brandintegrity.models.CheckableInfoItem
import com.fenlavo.brandintegrity.widgets.BICheckbox
import com.fenlavo.emoba.widgets.controls.EMTextView

import it.sephiroth.android.library.tooltip.Tooltip

import kotlin.jvm.JvmOverloads

/**
 * The activity is read from the fragment both here and in init, so the fragment must already be
 * attached when the adapter is constructed.
 */
class CheckableInfoItemAdapter @JvmOverloads constructor(
        internal var fragment: BIBaseFragment,
        data: List<CheckableInfoItem>,
        private var maxChecksPerGroup : Int = 2
) :
        ArrayAdapter<CheckableInfoItem>(fragment.activity, R.layout.item_category_checkable, data) {

    internal var context: Context

    internal var data: List<CheckableInfoItem>? = data

    /**
     * Invoked after every checkbox tap, whether or not the tap changed the selection.
     */
    var checkCallback: (() -> Unit)? = null

    init {
        this.context = fragment.activity!!
    }


    /**
     * Holds only items toggled on through this adapter's checkboxes; items that arrive with
     * selected already true are not added until the user taps them.
     */
    private val selectedItems = ArrayList<CheckableInfoItem>()

    override fun getCount(): Int {
        return data!!.size
    }

    override fun getItem(position: Int): CheckableInfoItem? {
        return data!![position]
    }

    inner class ViewHolder {
        var txtTitle: EMTextView? = null
        var txtInstructions: EMTextView? = null
        var ivInfo: ImageView? = null
        var checkbox: BICheckbox? = null
    }

    /**
     * Inflates a fresh layout on every call, chosen by the item's cellType, and binds the item's
     * text and listeners to it.
     */
    override fun getView(position: Int, _convertView: View?, parent: ViewGroup): View {
        // initialize some variables
        val holder: ViewHolder
        var convertView = _convertView
        var viewResId = 0

        holder = ViewHolder()

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // 2 types of views that can be displayed
        val item = getItem(position)
        if (item != null) {
            when (item.cellType) {
                CheckableInfoItem.CellType.Header -> {
                    viewResId = R.layout.item_category_header
                    convertView = inflater.inflate(viewResId, parent, false)

                    holder.txtInstructions = convertView!!.findViewById<View>(R.id.txtInstructions) as EMTextView
                    holder.txtTitle = convertView.findViewById<View>(R.id.txtTitle) as EMTextView
                    convertView.tag = holder

                    holder.txtTitle?.text = item.name
                    holder.txtInstructions?.text = item.description
                }
                CheckableInfoItem.CellType.Cell -> {
                    viewResId = R.layout.item_category_checkable
                    convertView = inflater.inflate(viewResId, parent, false)

                    holder.checkbox = convertView!!.findViewById<View>(R.id.checkbox) as BICheckbox
                    holder.txtTitle = convertView.findViewById<View>(R.id.txtTitle) as EMTextView
                    holder.ivInfo = convertView.findViewById<View>(R.id.ivInfo) as ImageView


                    convertView.tag = holder

                    // The listener captures this row's item and holder, so it always acts on the
                    // model it was bound with.
                    holder.checkbox?.setOnClickListener {

                        val checked = getCheckedItemsForGroup(item.groupId)
                        // When the group is full, a tap can only clear a selected item. With
                        // groupMaxSelectable 2 and two items checked, tapping a third unchecked
                        // item changes nothing, while tapping a checked one unchecks it and drops
                        // it from selectedItems.
                        if (checked >= item.groupMaxSelectable) {
                            if (item.selected) { // handle checkbox selected
                                item.selected = false
                                if (selectedItems.contains(item)) {
                                    selectedItems.remove(item)
                                }
                                holder.checkbox?.isChecked = false
                            }
                            checkCallback?.invoke()
                            return@setOnClickListener
                        }


                        // Below the limit the tap flips both the checkbox and the model, and
                        // selectedItems is then updated to match the new state.
                        holder.checkbox?.isChecked = !item.selected
                        item.selected = !item.selected

                        checkCallback?.invoke()

                        if (item.selected) {
                            if (!selectedItems.contains(item)) {
                                selectedItems.add(item)
                            }
                        } else {
                            if (selectedItems.contains(item)) {
                                selectedItems.remove(item)
                            }
                        }

                    }
                    holder.txtTitle?.text = item.name

                    if (item.showInfo) {

                        // Each Cell row that shows info builds its own tooltip, keyed by the row
                        // position and anchored above the info icon.
                        val tooltip = Tooltip.make(fragment.activity,
                                Tooltip.Builder(position)
                                        .anchor(holder.ivInfo, Tooltip.Gravity.TOP)
                                        .closePolicy(Tooltip.ClosePolicy()
                                                .insidePolicy(true, false)
                                                .outsidePolicy(true, false), 0)
                                        .activateDelay(300)
                                        .withStyleId(R.style.Tooltip)
                                        .text(item.description)
                                        .withArrow(true)
                                        .build())

                        // Without a description the info icon is hidden, so its tooltip cannot be
                        // opened.
                        holder.ivInfo?.visibility = if (item.description == null) View.GONE else View.VISIBLE
                        holder.ivInfo?.setOnClickListener {
                            if (tooltip.isShown) {
                                tooltip.hide()
                            } else {
                                tooltip.show()
                            }
                            tooltip.show()
                        }

                    } else {
                        holder.ivInfo?.visibility = View.GONE
                    }


                    // Copies the model's state to the checkbox, so a freshly inflated row shows
                    // the current selection.
                    holder.checkbox?.isChecked = item.selected
                }
            }
        }
        return convertView!!
    }

    fun getSelectedItems(): List<CheckableInfoItem> {
        return selectedItems
    }

    /**
     * Counts selected items in the group straight from the data list, so items that started out
     * selected count towards the limit too.
     */
    internal fun getCheckedItemsForGroup(groupId: Int): Int {
        var count = 0
        data!!.forEach {cell ->
            if (cell.groupId == groupId && cell.selected) {
                count++
            }
        }
        return count
    }

    /**
     * Collects one flag per required group, which becomes true once any of its items is selected.
     * For a group whose items are unselected, selected and unselected, the flag goes false, then
     * true, and stays true. If no group is required, the method returns true.
     */
    fun isValid(): Boolean {
        val check = HashMap<Int,Boolean>()
        data!!.forEach {item ->
            if (item.groupRequired) {
                // check that group has one item checked
                val currentGroupCheck = check[item.groupId]
                // A flag that is already true is never overwritten, so one selected item satisfies
                // the whole group.
                if (currentGroupCheck != true) {
                    check[item.groupId] = item.selected
                }
            }
        }
        check.keys.forEach {
            if (check[it] == false) {
                return false
            }
        }
        return true
    }


}
