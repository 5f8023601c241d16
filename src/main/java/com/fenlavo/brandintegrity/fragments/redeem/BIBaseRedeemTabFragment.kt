/*
 * Shows a list of redeem items in a tab page. It inflates a list layout, builds a BaseArrayAdapter
 * over the items list, and attaches that adapter to the ObservableListView. Subclasses fill items
 * in populateList and then refresh the adapter themselves. For Scrollable, only the scroll
 * callbacks are passed on to the list view; the other scroll methods do nothing and report a
 * scroll position of zero.
 */
package com.fenlavo.brandintegrity.fragments.redeem

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import butterknife.ButterKnife

import com.brandintegrity.R
import com.fenlavo.brandintegrity.adapters.BaseArrayAdapter
import com.fenlavo.brandintegrity.fragments.base.BIBaseFragment
import com.fenlavo.brandintegrity.fragments.base.FragmentBecameVisibleInterface
import com.fenlavo.brandintegrity.models.cells.ListItemModel
import com.github.ksoichiro.android.observablescrollview.ObservableListView
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks
import com.github.ksoichiro.android.observablescrollview.Scrollable

import com.fenlavo.brandintegrityandroid.R as AppR

open class BIBaseRedeemTabFragment : BIBaseFragment(), FragmentBecameVisibleInterface, Scrollable {
    /**
     * Rows for the list; it is passed to the adapter in onViewCreated, and subclasses clear and
     * refill it in populateList.
     */
    var items: MutableList<ListItemModel> = mutableListOf()
    /**
     * Null until onViewCreated runs, so callers must use safe calls.
     */
    var adapter: BaseArrayAdapter? = null

    /**
     * Does nothing by default and is never called here; subclasses override it and call it after
     * super.onViewCreated, once the adapter exists.
     */
    open fun populateList() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_list_view, container, false)
        ButterKnife.bind(this, view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // activity!! throws if the fragment is not attached; the adapter is given the application
        // context.
        adapter = BaseArrayAdapter(activity!!.applicationContext, items)

        // Looked up by id; if the layout has no view with that id, no adapter is set and the list
        // stays empty.
        val listView: ObservableListView? = view.findViewById(AppR.id.listView)
        listView?.setAdapter(adapter)
    }

    override fun fragmentBecameVisible() {

    }

    override fun setScrollViewCallbacks(listener: ObservableScrollViewCallbacks) {
        // view!! throws before onCreateView or after the view is destroyed, so only call this
        // while the view exists.
        val listView: ObservableListView? = view!!.findViewById(AppR.id.listView)
        if (listView != null) {
            listView.setScrollViewCallbacks(listener)
        }
    }

    override fun scrollVerticallyTo(y: Int) {
    }

    /**
     * Always 0, because scrollVerticallyTo never moves the list.
     */
    override fun getCurrentScrollY(): Int {
        return 0
    }

    override fun setTouchInterceptionViewGroup(viewGroup: ViewGroup) {
    }
}
