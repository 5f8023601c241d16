/*
 * Shows a profile's direct reports in a list with pull-to-refresh. onViewCreated creates a
 * DirectReportsCellAdapter over the shared items list, attaches it with an empty view, and wires
 * the refresh gesture. Both the first load in populateList and every refresh hand the api,
 * adapter, items, the profile's userId and the refresh layout to
 * BIDataService.fetchAndAddDirectReportsCells.
 */
package com.fenlavo.brandintegrity.fragments.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.fenlavo.brandintegrity.adapters.DirectReportsCellAdapter
import com.fenlavo.brandintegrity.comms.BIDataService
import com.fenlavo.brandintegrityandroid.R
import com.github.ksoichiro.android.observablescrollview.ObservableListView

class ProfileSubDirectReportsFragment: BIBaseProfileTabFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = DirectReportsCellAdapter(activity!!, items, this)
        val listView = view.findViewById(R.id.listView) as ObservableListView?
        val emptyListViewText = view.findViewById(R.id.emptyListViewText) as TextView?
        listView?.setAdapter(adapter)
        listView?.setEmptyView(emptyListViewText)
        swipeRefreshLayout!!.isEnabled = true
        // Old rows are cleared and the adapter is notified before refetching, so the list does not
        // show stale reports next to new ones.
        swipeRefreshLayout!!.setOnRefreshListener {
            items.clear()
            adapter!!.notifyDataSetChanged()
            BIDataService.get(context).fetchAndAddDirectReportsCells(api, adapter, items, profile?.userId, swipeRefreshLayout)
        }

        populateList()
        adapter?.notifyDataSetChanged()
    }

    /**
     * The spinner is switched on by hand here, because on first load no refresh gesture has shown
     * it.
     */
    override fun populateList() {
        swipeRefreshLayout?.isRefreshing = true
        BIDataService.get(context).fetchAndAddDirectReportsCells(api, adapter, items, profile?.userId, swipeRefreshLayout)
    }
}
