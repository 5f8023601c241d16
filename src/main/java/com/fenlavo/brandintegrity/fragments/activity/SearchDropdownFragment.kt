/*
 * Lists recent search terms in a dropdown, numbered from 1, with a footer button that clears them.
 * onViewCreated builds the adapter over a shared list, attaches the empty view and footer, then
 * calls fetchSearchItems. That method refills the list from fixed demo entries or from stored
 * recent searches and notifies the adapter. Tapping a row passes its term to the callback given to
 * setRecentSearchItemClickedCallback, which must be set before any row is tapped because it is
 * dereferenced with !!.
 */
package com.fenlavo.brandintegrity.fragments.activity

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout

import butterknife.ButterKnife

import com.brandintegrity.R
import com.fenlavo.brandintegrity.comms.BIAppState
import com.fenlavo.brandintegrity.comms.BIUtil
import com.fenlavo.brandintegrity.fragments.base.BIBaseFragment
import com.fenlavo.brandintegrity.models.SearchItemModel
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.widgets.controls.EMTextView
import com.github.ksoichiro.android.observablescrollview.ObservableListView

class SearchDropdownFragment : BIBaseFragment() {

    private var recentSearchItemClickedCallback: Callback? = null

    /**
     * The adapter holds this same list, and fetchSearchItems changes it in place, so the adapter
     * sees new contents without being recreated.
     */
    private val searchItemList = ArrayList<SearchItemModel>()
    private var adapter: SearchAdapter? = null

    val searchAction: Callback = object : Callback {
        override fun callback(data: Any?) {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_list_view, container, false)
        ButterKnife.bind(this, view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // activity!! requires the fragment to be attached when its view is created.
        adapter = SearchAdapter(activity!!, searchItemList)
        val listView = view.findViewById<ObservableListView>(com.fenlavo.brandintegrityandroid.R.id.listView)
        listView?.adapter = adapter
        listView?.emptyView = view.findViewById(R.id.emptyListViewText)

        val viewFooter = layoutInflater.inflate(R.layout.footer_dropdown_list_button, null)
        val btnClear = viewFooter.findViewById<View>(R.id.btnClear) as EMTextView
        btnClear.setOnClickListener {
            // Stored searches are cleared and then fetched again, so the rows disappear at once
            // instead of on the next fetch.
            BIUtil.get(activity).clearRecentSearches()
            fetchSearchItems()
        }
        listView?.addFooterView(viewFooter)

        fetchSearchItems()
    }

    fun fetchSearchItems()
    {
        // Clearing first makes each call replace the rows rather than append to them.
        searchItemList.clear()

        // In demo mode the stored searches are never read, and three fixed entries are shown
        // instead.
        if (BIAppState.inDemoMode)
        {
            searchItemList.add(SearchItemModel(1, "Above and Beyond"))
            searchItemList.add(SearchItemModel(2, "Dana Example"))
            searchItemList.add(SearchItemModel(3, "Excellence"))
        }
        else
        {
            // When the fragment is detached the list stays empty after clearing, and the adapter
            // is still notified.
            if (activity != null) {
                val util: BIUtil = BIUtil.get(activity)
                val searches = util.getRecentSearches()

                // Numbers follow the order that getRecentSearches returns, starting at 1, e.g.
                // ["a", "b"] gives rows "1 a" and "2 b".
                var searchidx = 1
                for(searchTerm in searches)
                {
                    searchItemList.add(SearchItemModel(searchidx, searchTerm))
                    searchidx++
                }
            }
        }

        adapter?.notifyDataSetChanged()
    }

    fun setRecentSearchItemClickedCallback(callback: Callback) {
        recentSearchItemClickedCallback = callback
    }

    inner class SearchAdapter : ArrayAdapter<SearchItemModel> {

        internal var context: Context
        internal var data: List<SearchItemModel>? = null

        /**
         * objects is kept as data, so getView reads the fragment's live list by position.
         */
        constructor(context: Context, objects: List<SearchItemModel>) : super(context, R.layout.item_search_row, objects) {
            this.context = context
            data = objects
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            val holder: ViewHolder

            // Row recycling: a new row is inflated and its child views are cached in a ViewHolder
            // stored in the tag, while a recycled row gets its holder back from that tag.
            if (convertView == null) {
                // The cast to Activity holds because onViewCreated passes the fragment's activity
                // as the context.
                val inflater = (context as Activity).layoutInflater
                convertView = inflater.inflate(R.layout.item_search_row, parent, false)

                holder = ViewHolder()
                holder.containerView = convertView!!.findViewById<View>(R.id.containerView) as RelativeLayout
                holder.btnNextArrow = convertView.findViewById<View>(R.id.btnNextArrow) as ImageView
                holder.txtIdx = convertView.findViewById<View>(R.id.txtIdx) as EMTextView
                holder.txtSearchTerm = convertView.findViewById<View>(R.id.txtSearchTerm) as EMTextView

                convertView.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
            }

            val model = data!![position]
            holder.txtIdx!!.text = model.idx.toString()
            holder.txtSearchTerm!!.text = model.searchTerm

            // The listener is replaced on every bind, so a recycled row reports the term of the
            // item now at this position, not the one it first showed.
            holder.containerView!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Throws if setRecentSearchItemClickedCallback was never called.
                    recentSearchItemClickedCallback!!.callback(model.searchTerm)
                }
            })

            return convertView
        }

        inner class ViewHolder {
            var containerView: RelativeLayout? = null
            var btnNextArrow: ImageView? = null
            var txtIdx: EMTextView? = null
            var txtSearchTerm: EMTextView? = null
        }
    }
}
