/*
 * Supplies the shared list tab for the profile screen. onCreateView inflates the list layout and
 * binds views; onViewCreated then finds the swipe-refresh layout, turns it off, and builds a
 * BaseArrayAdapter over items for the list view. Subclasses override populateList to fill items
 * from profile and may turn refreshing back on. Scrollable's setScrollViewCallbacks is passed to
 * the list view when it can be found, and the other scroll methods do nothing or report zero.
 */
package com.fenlavo.brandintegrity.fragments.profile

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import butterknife.ButterKnife
import com.brandintegrity.R
import com.fenlavo.brandintegrity.adapters.BaseArrayAdapter
import com.fenlavo.brandintegrity.fragments.base.BIBaseRefreshableFragment
import com.fenlavo.brandintegrity.fragments.base.FragmentBecameVisibleInterface
import com.fenlavo.brandintegrity.models.cells.ListItemModel
import com.fenlavo.emoba.delegates.VCallback
import com.github.ksoichiro.android.observablescrollview.ObservableListView
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks
import com.github.ksoichiro.android.observablescrollview.Scrollable

open class BIBaseProfileTabFragment : BIBaseRefreshableFragment(), FragmentBecameVisibleInterface, Scrollable {

    override fun fragmentBecameVisible() {

    }

    /**
     * Nullable and read by subclasses: when it is null the about tab builds no rows, and the
     * achievements tab sends a null user id.
     */
    var profile: ProfileFragment? = null
    /**
     * The callback ignores all of its arguments.
     */
    val onScrollListener: VCallback = object : VCallback {
        override fun callback(vararg os: Any?) {

        }
    }
    /**
     * Rows for the adapter; subclasses clear and refill this list and then call
     * notifyDataSetChanged.
     */
    var items: MutableList<ListItemModel> = ArrayList()
    var adapter: BaseArrayAdapter? = null
    open fun populateList(){}

    /**
     * The call only has an effect once the view exists, because getListView uses view!! and throws
     * before onCreateView or after the view is destroyed.
     */
    override fun setScrollViewCallbacks(listener: ObservableScrollViewCallbacks) {
        val listView = getListView()
        if (listView != null){
            listView.setScrollViewCallbacks(listener)
        }
    }

    override fun scrollVerticallyTo(y: Int) {

    }

    override fun getCurrentScrollY(): Int {
        return 0
    }

    override fun setTouchInterceptionViewGroup(viewGroup: ViewGroup) {

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_list_view, container, false)

        ButterKnife.bind(this, view)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // swipeRefreshLayout is a field of the base refreshable fragment; it is assigned here so
        // that subclasses can use it after calling super.onViewCreated.
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout

        // Pull-to-refresh starts off, and each subclass that reloads from the server enables it
        // again.
        swipeRefreshLayout!!.isEnabled = false

        // activity!! throws if the fragment is not attached; the adapter gets the application
        // context, not the activity.
        adapter = BaseArrayAdapter(activity!!.applicationContext, items)

        val listView = getListView()
        if (listView != null) {
            listView.adapter = adapter
        }
    }

    /**
     * Returns null when the layout has no list view, so callers check the result; view!! still
     * throws if no view has been created.
     */
    fun getListView(): ObservableListView? {
        return view!!.findViewById(com.fenlavo.brandintegrityandroid.R.id.listView) as ObservableListView?
    }

}
