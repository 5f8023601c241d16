package com.fenlavo.brandintegrity.fragments.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import com.brandintegrity.R
import com.fenlavo.brandintegrity.adapters.BaseArrayAdapter
import com.fenlavo.brandintegrity.models.cells.ListItemModel

/**
 * A modal holding its own Toolbar and one list whose rows are the ListItemModel cells in items.
 * Subclasses fill items and call adapter.notifyDataSetChanged.
 */
open class BIBaseModalListFragment : BIBaseModalFragment() {
    var items: MutableList<ListItemModel> = ArrayList()
    var adapter: BaseArrayAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_modal_list_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter is built over items itself, so rows added later show after notifyDataSetChanged.
        adapter = BaseArrayAdapter(activity!!, items, this)
        view.findViewById<ListView>(R.id.listView).adapter = adapter
    }
}
