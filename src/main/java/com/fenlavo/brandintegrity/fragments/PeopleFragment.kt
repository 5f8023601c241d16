/*
 * Shows the current user's direct reports in a list, with a filter panel and a People title bar.
 * onViewCreated empties the shared item list and wraps it in a DirectReportsCellAdapter. It then
 * starts the data service fetch, which adds cells through that adapter, before it wires up the
 * list view, the footer, the refresh and scroll listeners, and the filter dropdowns. The
 * showingFilters flag links toggleFiltersView to the back-key listener, and title-bar setup always
 * goes through the setupActionBar callback.
 */
package com.fenlavo.brandintegrity.fragments

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import butterknife.ButterKnife
import com.brandintegrity.R
import com.fenlavo.brandintegrity.activities.BIActivity
import com.fenlavo.brandintegrity.adapters.DirectReportsCellAdapter
import com.fenlavo.brandintegrity.comms.BIAppState
import com.fenlavo.brandintegrity.comms.BIDataService
import com.fenlavo.brandintegrity.fragments.base.BIBaseRefreshableFragment
import com.fenlavo.brandintegrity.fragments.base.FragmentBecameVisibleInterface
import com.fenlavo.brandintegrity.models.cells.ListItemModel
import com.fenlavo.brandintegrity.models.toolbar.TBOptions
import com.fenlavo.brandintegrity.models.toolbar.TBTool
import com.fenlavo.brandintegrity.widgets.dropdown.Dropdown
import com.fenlavo.brandintegrity.widgets.dropdown.DropdownItemProtocol
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.delegates.InfiniteScrollListener
import timber.log.Timber

class PeopleFragment : BIBaseRefreshableFragment(), FragmentBecameVisibleInterface {

    private var isRefreshing = false
    /**
     * Written only by toggleFiltersView and read by the back-key listener to decide whether a back
     * press should close the filter panel.
     */
    private var showingFilters = false

    /**
     * Seeds the saved-filter dropdown's text once, at setup, and is later replaced by the label of
     * whichever item the user picks.
     */
    private var activeFilterName = "Select a Filter"
    private val activeSearchTerm = ""
    private var selectedFilterId: String? = null
    private var defaultFilterId: String? = null
    private val SEARCH_DEBOUNCE_DELAY: Long = 600

    /**
     * The adapter and the data service share this one list, so it is cleared in place, never
     * replaced, to keep both pointing at the same instance.
     */
    private val peopleItemList = ArrayList<ListItemModel>()
    var adapter: DirectReportsCellAdapter? = null

    internal val filterAction: Callback = object : Callback {
        override fun callback(data: Any?) {
        }
    }

    internal val searchAction: Callback = object : Callback {
        override fun callback(data: Any?) {
        }
    }

    internal val postAction: Callback = object : Callback {
        override fun callback(data: Any?) {
            showPostPicker()
        }
    }

    /**
     * Builds new TBTool objects on every call: filter and search go in the available tools, post
     * goes in the defaults, and the title is "People".
     */
    internal var setupActionBar: Callback = object : Callback {
        override fun callback(data: Any?) {
            val availableTools = listOf(
                    TBTool(TBOptions.ToolType.FilterIcon, filterAction),
                    TBTool(TBOptions.ToolType.SearchIcon, searchAction)
            )
            val defaultTools = listOf(
                    TBTool(TBOptions.ToolType.PostIcon, postAction)
            )
            val options = TBOptions(
                    availableTools,
                    defaultTools,
                    R.color.white,
                    R.color.colorPrimary, "People")
            delegate?.titleBarSetup(options)
        }
    }


    /**
     * The flag is stored before the view lookup, so it changes even when containerFilters is
     * missing, while requireView throws IllegalStateException if the fragment has no view.
     */
    private fun toggleFiltersView(show: Boolean) {
        showingFilters = show
        val containerFilters = requireView().findViewById<View>(com.fenlavo.brandintegrityandroid.R.id.containerFilters) as LinearLayout?
        containerFilters?.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun setupFilterView(v: View) {
        val dropdownSavedFilter = requireView().findViewById<View>(com.fenlavo.brandintegrityandroid.R.id.dropdownSavedFilter) as Dropdown?
        dropdownSavedFilter?.setLabelText("Saved Filter:")?.setSelectionText(activeFilterName)?.setDropdownIconColor(resources.getColor(R.color.colorPrimary))?.setOnItemSelectionListener(object : Dropdown.ItemSelectionListener {
            override fun itemSelected(data: Any?) {
                // Each item in this dropdown must carry a String object, or this cast throws
                // ClassCastException.
                selectedFilterId = (data as DropdownItemProtocol).`object` as String
                activeFilterName = data.label
            }
        })

        val dropdownSorting = requireView().findViewById<View>(com.fenlavo.brandintegrityandroid.R.id.dropdownSorting) as Dropdown?
        dropdownSorting?.setLabelText("Sorting:")?.setSelectionText("Most Recent")?.setDropdownIconColor(resources.getColor(R.color.colorPrimary))?.setOnItemSelectionListener(object : Dropdown.ItemSelectionListener {
            override fun itemSelected(data: Any?) {
            }
        })

        /* Fill the sorting dropdown with its single option, then hide it. */
        val sortList = ArrayList<DropdownItemProtocol>()
        sortList.add(DropdownItemProtocol("Most Recent", 1))
        val dropdownSortingReset = requireView().findViewById<View>(com.fenlavo.brandintegrityandroid.R.id.dropdownSorting) as Dropdown?
        dropdownSortingReset?.setItemList(sortList)
        val dropdownSortingHide = requireView().findViewById<View>(com.fenlavo.brandintegrityandroid.R.id.dropdownSorting) as Dropdown?
        dropdownSortingHide?.visibility = View.GONE

        // Key events go to the focused view, so the root view must be focusable and must hold
        // focus for this OnKeyListener to fire.
        v.isFocusableInTouchMode = true
        v.requestFocus()
        v.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // Every branch returns false, so the back press is never consumed. The listener
                // sees both the down and the up event, but the first call clears showingFilters,
                // so the panel closes and the active tab's title bar is rebuilt only once per
                // press.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Timber.d("showingFilters: " + showingFilters)
                    if (showingFilters) {
                        toggleFiltersView(show = false)
                        // Throws if the fragment is detached or hosted by an activity other than
                        // BIActivity.
                        val parentActivity = activity as BIActivity
                        parentActivity.activeTabFragment?.setupActionBar()
                        return false
                    }
                    return false
                }
                return false
            }
        })
    }

    /**
     * Does nothing until a delegate is attached.
     */
    override fun setupActionBar() {
        delegate?.let {
            setupActionBar.callback(null)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_people, container, false)
        ButterKnife.bind(this, view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // The fragment keeps its fields when its view is recreated, so clearing here stops the new
        // fetch from adding to old cells.
        peopleItemList.clear()

        // activity!! throws if the fragment is not attached when the view is created.
        adapter = DirectReportsCellAdapter(
                activity!!,
                peopleItemList,
                this)

        val progressBar = requireView().findViewById<ProgressBar>(com.fenlavo.brandintegrityandroid.R.id.progressBar)
        progressBar?.visibility = View.VISIBLE

        // Fetches the direct reports for the user id held in BIAppState and adds the resulting
        // cells to peopleItemList through the adapter.
        BIDataService.get(context).fetchAndAddDirectReportsCells(api, adapter, peopleItemList, BIAppState.getInstance().currUser.userId, swipeRefreshLayout)

        // The list view gets the same adapter that the fetch writes through.
        requireView().findViewById<ListView>(com.fenlavo.brandintegrityandroid.R.id.listView)?.adapter = adapter

        // The emptyListViewText view appears whenever the adapter has no rows.
        requireView().findViewById<ListView>(com.fenlavo.brandintegrityandroid.R.id.listView)?.emptyView = view.findViewById(R.id.emptyListViewText)
        val inflater = activity!!.layoutInflater
        val loading_more = inflater.inflate(R.layout.listview_footer_spinner, null)
        requireView().findViewById<ListView>(com.fenlavo.brandintegrityandroid.R.id.listView)?.addFooterView(loading_more)


        requireView().findViewById<ListView>(com.fenlavo.brandintegrityandroid.R.id.listView)?.setOnScrollListener(object : InfiniteScrollListener() {
            override fun onLoadMore(page: Int, totalItemsCount: Int): Boolean {
                return false
            }
        })

        // The refresh listener only sets isRefreshing back to false, so the spinner stops at once
        // after a pull.
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout
        swipeRefreshLayout?.setOnRefreshListener({
            swipeRefreshLayout?.isRefreshing = false
        })
        // Receives the root view, which becomes the focus holder for the back-key handling.
        setupFilterView(view)

    }

    /**
     * Shows the action bar in the primary color before the tools and title are set.
     */
    override fun fragmentBecameVisible() {
        showActionBar(true, resources.getColor(R.color.colorPrimary))
        setupActionBar()
    }

}
