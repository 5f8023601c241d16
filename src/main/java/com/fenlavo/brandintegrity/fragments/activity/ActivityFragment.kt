/*
 * Shows a paged, filterable and searchable activity feed in a list, backed by one mutable list of
 * cell models that the adapter reads. Data arrives from the API as pages of ten (or from a bundled
 * JSON asset in demo mode), and every path ends by filling activityFeedItemList through
 * activityFetchComplete and notifying the adapter. Filter selection, search text, pull to refresh
 * and infinite scroll all feed the same request, sending the chosen filter id, an offset and
 * activeSearchTerm. The toolbar is swapped between a default bar, a filter bar and a search bar
 * through delegate.titleBarSetup. lastActivityCount, isRefreshing, selectedFilterId and
 * defaultFilterId are shared state that decide whether and what to fetch next.
 */
package com.fenlavo.brandintegrity.fragments.activity

import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import com.annimon.stream.Stream
import com.fenlavo.brandintegrity.activities.BIActivity
import com.fenlavo.brandintegrity.adapters.ActivityAdapter
import com.fenlavo.brandintegrity.comms.BIAppState
import com.fenlavo.brandintegrity.comms.BIDataService
import com.fenlavo.brandintegrity.comms.BIUtil
import com.fenlavo.brandintegrity.fragments.base.BIBaseRefreshableFragment
import com.fenlavo.brandintegrity.fragments.base.DataParentDelegate
import com.fenlavo.brandintegrity.fragments.base.FragmentBecameVisibleInterface
import com.fenlavo.brandintegrity.models.ActivityCellModel
import com.fenlavo.brandintegrity.models.ActivityFeedItem
import com.fenlavo.brandintegrity.models.ActivityFilterModel
import com.fenlavo.brandintegrity.models.SimpleUserModel
import com.fenlavo.brandintegrity.models.response.ActivityFilterListRes
import com.fenlavo.brandintegrity.models.response.ActivityListRes
import com.fenlavo.brandintegrity.models.response.ProfileRes
import com.fenlavo.brandintegrity.models.toolbar.TBOptions
import com.fenlavo.brandintegrity.models.toolbar.TBTool
import com.fenlavo.brandintegrity.widgets.dropdown.Dropdown
import com.fenlavo.brandintegrity.widgets.dropdown.DropdownItemProtocol
import com.fenlavo.brandintegrityandroid.R
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.delegates.InfiniteScrollListener
import com.google.gson.GsonBuilder

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.Arrays
import java.util.TimerTask

import timber.log.Timber

/**
 * Fragment hosting the activity feed; it also acts as DataParentDelegate so that cells can push
 * edited items back through updateChildItem.
 */
class ActivityFragment : BIBaseRefreshableFragment(), FragmentBecameVisibleInterface, DataParentDelegate {
    private val TAG = ActivityFragment::class.java!!.getSimpleName()
    /**
     * Total item count reported by the last successful response; onLoadMore stops paging once the
     * list holds this many items.
     */
    private var lastActivityCount: Int = 0
    private val storedList = ArrayList<ActivityCellModel>()
    private var adapter: ActivityAdapter? = null
    /**
     * Backing list handed to ActivityAdapter in onViewCreated, so it must be mutated in place
     * (clear/add), never reassigned, for the adapter to see changes.
     */
    private val activityFeedItemList = ArrayList<ActivityCellModel>()
    private val activityFilters = ArrayList<ActivityFilterModel>()
    /**
     * Filter picked in the dropdown; when null, requests fall back to defaultFilterId, which comes
     * from the initial filter fetch.
     */
    private var selectedFilterId: String? = null
    private var defaultFilterId: String? = null
    /**
     * Label shown in the saved-filter dropdown until filters arrive; it is then replaced by a
     * filter name.
     */
    private var activeFilterName = "Select a Filter"
    /**
     * True while fetchData has a request in flight; onLoadMore checks it so a page load does not
     * run alongside a refresh.
     */
    private var isRefreshing = false
    private var progressBar: ProgressBar? = null
    /**
     * Search text must stay unchanged this many milliseconds before a search request is sent.
     */
    private val SEARCH_DEBOUNCE_DELAY: Long = 600
    /**
     * Longer debounce, in milliseconds, before the typed term is stored as a recent search, so
     * only settled terms are saved.
     */
    private val SAVE_SEARCH_TERM_DEBOUNCE_DELAY: Long = 4000
    /**
     * Sent with every page request, including filter changes and infinite-scroll pages, so those
     * stay within the current search; the back action on the search bar resets it.
     */
    private var activeSearchTerm = ""
    /**
     * Holds the watcher currently attached to the search field, so that opening search again
     * removes the old one instead of stacking a second debounced watcher.
     */
    private var searchTextWatcher: TextWatcher? = null

    /**
     * Read-only view of the same list the adapter displays.
     */
    val activityFeed: List<ActivityCellModel>
        get() = activityFeedItemList

    /**
     * Appends each received item as an ActivityFeed cell and refreshes the adapter; it never
     * clears, so callers that want a replacement clear the list first. A null result changes
     * nothing.
     */
    internal val activityFetchComplete: Callback = object : Callback {
        override fun callback(res: Any?) {
            if (res != null) {
                for (activityFeedItem in res as List<ActivityFeedItem>) {
                    activityFeedItemList.add(ActivityCellModel(ActivityCellModel.CellType.ActivityFeed, activityFeedItem))
                }
                if (adapter != null) {
                    adapter!!.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Replaces the stored filters with the received list. If that list is non-empty, the dropdown
     * label shows the first filter's name. The dropdown rows come from getDropdownItemsList, which
     * lists the default filter first.
     */
    internal val activityFiltersFetchComplete: Callback = object : Callback {
        override fun callback(param: Any?) {
            activityFilters.clear()
            val filters = param as List<ActivityFilterModel>
            activityFilters.addAll(filters)
            // With an empty filter list the label keeps its previous text, but the dropdown is
            // still given an empty item list below.
            if (activityFilters.size > 0) {
                activeFilterName = activityFilters[0].name
                val selectionDropdown = view!!.findViewById<Dropdown>(R.id.dropdownSavedFilter)
                selectionDropdown?.setSelectionText(activeFilterName)

            }

            val filterDropdown = view!!.findViewById<Dropdown>(R.id.dropdownSavedFilter)
            if (filterDropdown != null) {
                filterDropdown.setItemList(getDropdownItemsList(activityFilters))
            }
        }
    }

    /**
     * Toolbar filter icon: shows the filter container and replaces the toolbar with a single
     * "Close" text button titled "Filtering Activity".
     */
    var filterAction: Callback = object : Callback {
        override fun callback(param: Any?) {
            toggleFiltersView(true)

            val filterTools = TBTool(TBOptions.ToolType.TextBtn, "Close",
                    object : Callback {
                        // Close puts the dropdown back on the default filter when one is known,
                        // hides the filter container and reinstalls the default toolbar.
                        override fun callback(param: Any?) {
                            if (defaultFilterId != null) {
                                val dropdown = view!!.findViewById<Dropdown>(R.id.dropdownSavedFilter)
                                if (dropdown != null) {
                                    dropdown.setSelectedItemByValue(defaultFilterId)
                                }
                            }
                            toggleFiltersView(false)
                            setupActionBar()

                        }
                    }
            )
            val toolbarOptions = TBOptions(ArrayList(Arrays.asList(filterTools)), ArrayList<TBTool>(), com.brandintegrity.R.color.white, com.brandintegrity.R.color.colorPrimary, "Filtering Activity")
            if (delegate != null) {
                delegate!!.titleBarSetup(toolbarOptions)
            }
        }
    }

    var postAction: Callback = object : Callback {
        override fun callback(`object`: Any?) {
            showPostPicker()
        }
    }

    /**
     * Toolbar search icon: empties the feed, disables pull to refresh while searching, shows the
     * recent-search dropdown and installs a search toolbar with a back button.
     */
    var searchAction: Callback = object : Callback {
        override fun callback(param: Any?) {
            activityFeedItemList.clear()
            if (adapter != null) {
                adapter!!.notifyDataSetChanged()
            }
            // Pull to refresh stays off until backAction re-enables it, so a refresh cannot refill
            // the list under the search UI.
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout!!.isEnabled = false
            }

            val activity = getActivity() as BIActivity
            val searchView = activity.searchView
            val searchDropdownFragment = SearchDropdownFragment()

            // Runs a search for the given text: stores it as activeSearchTerm, then requests the
            // first page (offset 0, limit 10) for the selected filter or, if none, the default
            // one.
            val searchTextEnteredAction = object : Callback {
                override fun callback(param: Any?) {
                    Log.d(TAG, "search text: $param")
                    activeSearchTerm = param as String
                    val filterId = if (selectedFilterId != null) selectedFilterId else defaultFilterId
                    // Shows the footer spinner when it exists and is not already visible; the safe
                    // call keeps a null progressBar harmless.
                    if (progressBar == null || progressBar!!.visibility != View.VISIBLE) {
                        progressBar?.visibility = View.VISIBLE
                    }

                    //Fetch the new search results, and update the main list
                    getApi()?.getActivity(filterId, 0, 10, activeSearchTerm)
                            ?.subscribeOn(Schedulers.newThread())
                            ?.observeOn(AndroidSchedulers.mainThread())
                            ?.doOnComplete { progressBar?.visibility = View.GONE }
                            ?.doOnError { progressBar?.visibility = View.GONE }
                            ?.subscribe(object : Observer<ActivityListRes> {
                                override fun onSubscribe(d: Disposable) {
                                    Timber.d("onSubscribe: ")
                                }

                                // A search replaces the list rather than appending, and its count
                                // becomes the new paging limit.
                                override fun onNext(value: ActivityListRes) {
                                    lastActivityCount = value.count ?: 0
                                    activityFeedItemList.clear()
                                    activityFetchComplete.callback(value.activities)
                                }

                                // On failure the list is emptied, so the screen shows the empty
                                // view rather than results from an earlier search.
                                override fun onError(e: Throwable) {
                                    e.printStackTrace()
                                    Timber.d("onError: ")
                                    activityFeedItemList.clear()
                                    if (adapter != null) {
                                        adapter!!.notifyDataSetChanged()
                                    }
                                }

                                override fun onComplete() {
                                    Timber.d("onComplete: ")
                                }
                            })
                }
            }

            // Tapping a recent search writes it into the search field; if a watcher is attached,
            // that triggers the same debounced search as typing.
            searchDropdownFragment.setRecentSearchItemClickedCallback(object : Callback {
                override fun callback(`object`: Any?) {
                    val activity = getActivity() as BIActivity
                    activity.hideDropdownView()
                    val searchTerm = `object` as String
                    searchView?.setText(searchTerm)
                }
            })

            val biActivity = getActivity() as BIActivity
            biActivity.showDropdownView(searchDropdownFragment)

            if (searchView != null) {
                // Removes the watcher from a previous opening of search before adding a new one,
                // so each keystroke schedules exactly one search.
                searchTextWatcher?.let { searchView!!.removeTextChangedListener(it) }
                searchView!!.addTextChangedListener(object : TextWatcher {
                    // Kept per watcher so each text change can cancel the pending search from the
                    // previous keystroke.
                    private var timer = java.util.Timer()
                    private var saveSearchTimer = java.util.Timer()

                    // Non-empty text hides the recent-search dropdown; empty text shows it again
                    // and reloads its items.
                    override fun afterTextChanged(s: Editable) {
                        if (s.toString() != "") {
                            val activity = getActivity() as BIActivity
                            activity.hideDropdownView()
                        } else {
                            val activity = getActivity() as BIActivity
                            activity.showDropdownView(searchDropdownFragment)
                            searchDropdownFragment.fetchSearchItems()
                        }
                        // A cancelled java.util.Timer cannot be scheduled again, so each keystroke
                        // cancels the old timer and creates a new one. Example: typing "abc"
                        // quickly leaves only the task from "c", which fires 600 ms after the last
                        // key.
                        timer.cancel()
                        timer = java.util.Timer()
                        timer.schedule(object : TimerTask() {
                            override fun run() {
                                // TimerTask runs on the timer's own thread, so the search is
                                // posted to the UI thread, where the views and list are touched.
                                // If the fragment is detached, getActivity() is null and the
                                // search is skipped.
                                getActivity()?.runOnUiThread(object : Runnable {
                                    override fun run() {
                                        searchTextEnteredAction.callback(s.toString())
                                    }
                                })
                            }
                        }, SEARCH_DEBOUNCE_DELAY.toLong())

                        // Same cancel-and-recreate debounce, with the 4000 ms delay, for saving
                        // the term to recent searches.
                        saveSearchTimer.cancel()
                        saveSearchTimer = java.util.Timer()
                        saveSearchTimer.schedule(object : TimerTask() {
                            override fun run() {
                                BIUtil.get(getActivity()).saveRecentSearches(s.toString())
                            }
                        }, SAVE_SEARCH_TERM_DEBOUNCE_DELAY)
                    }

                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                    }
                }.also { searchTextWatcher = it })
            }

            // Leaving search re-enables pull to refresh, clears the field and term, and restores
            // the default toolbar. Clearing the field also fires the watcher, which schedules a
            // search for the empty text after the debounce.
            val backAction = object : Callback {
                override fun callback(param: Any?) {
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout!!.isEnabled = true
                    }
                    searchView?.setText("")
                    activeSearchTerm = ""
                    setupActionBar()
                }
            }

            val backTool = TBTool(TBOptions.ToolType.BackBtn, backAction)
            val leftTools = ArrayList(Arrays.asList(backTool))
            // The search toolbar gets the back button on the left and also receives
            // searchTextEnteredAction.
            val toolbarOptions = TBOptions(leftTools, ArrayList<TBTool>(), true, searchTextEnteredAction)
            if (delegate != null) {
                delegate!!.titleBarSetup(toolbarOptions)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(com.brandintegrity.R.layout.fragment_activity, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter reads activityFeedItemList directly, so every later notifyDataSetChanged
        // reflects in-place list changes.
        adapter = ActivityAdapter(activity!!, this, activityFeedItemList)
        val emptyText = view!!.findViewById<TextView>(R.id.emptyListViewText)
        if (emptyText != null) {
            emptyText.text = NO_ACTIVITY
        }
        val activityList = view!!.findViewById<ListView>(R.id.listView)
        // The "No Activity" text view is shown automatically by the ListView whenever the adapter
        // is empty.
        activityList?.emptyView = view!!.findViewById(R.id.emptyListViewText)

        activityList?.adapter = adapter

        //Activity list view footer
        val inflater = activity!!.layoutInflater
        // The footer holds the spinner used by paging and search; progressBar points into it for
        // the fragment's lifetime.
        val footer = inflater.inflate(com.brandintegrity.R.layout.listview_footer_spinner, null)
        progressBar = footer.findViewById<View>(com.brandintegrity.R.id.progressBar) as ProgressBar
        view!!.findViewById<ListView>(R.id.listView)?.addFooterView(footer)

        //Load more activity on scroll
        view!!.findViewById<ListView>(R.id.listView)?.setOnScrollListener(object : InfiniteScrollListener() {
            // Loads the next page only while fewer items are shown than the server reported and no
            // refresh is running; the page number is turned into an offset by fetchActivity.
            override fun onLoadMore(page: Int, totalItemsCount: Int): Boolean {
                if (totalItemsCount < lastActivityCount && !isRefreshing) {
                    progressBar?.visibility = View.VISIBLE
                    fetchActivitySubset(page, object : Callback {
                        override fun callback(param: Any?) {
                            progressBar?.visibility = View.GONE
                        }
                    })
                    return true // ONLY if more data is actually being loaded; false otherwise.
                }
                return false
            }
        })

        //Setup the pull to refresh view
        swipeRefreshLayout = view!!.findViewById<View>(com.brandintegrity.R.id.swipeRefreshLayout) as SwipeRefreshLayout
        // Pull to refresh shows placeholders, refetches the first page with refresh=true so the
        // list is replaced, and stops the spinner when fetchData calls back.
        swipeRefreshLayout?.setOnRefreshListener {
            loadPlaceholderCells()
            fetchData(true, object : Callback {
                override fun callback(param: Any?) {
                    swipeRefreshLayout?.isRefreshing = false
                }
            })
        }
        setupFilterView(view)
        // Placeholders show immediately and are cleared when the first real page or demo data
        // replaces the list.
        loadPlaceholderCells()
        initialDataFetch()

        val user = BIUtil.get(activity!!.applicationContext).getSimpleUser()
        // fetchedCurrUser lives in the companion object, so the profile is requested once per
        // process across all instances unless no stored user exists.
        if (user == null || !fetchedCurrUser) {
            BIDataService.get(activity!!.applicationContext)
                    .getProfile(getApi(), BIAppState.getInstance().currUser.userId, object : Callback {
                        override fun callback(param: Any?) {
                            if (param is ProfileRes) {
                                // Stores a user model built from the profile id, display name and
                                // image URL, with the other text fields left empty.
                                BIAppState.getInstance().setCurrentUserModel(activity!!.applicationContext,
                                        SimpleUserModel(param.UserId, true, "", "", param.DisplayName, param.ProfileImageUrl, ""))
                                fetchedCurrUser = true
                            }
                        }
                    })
        }
    }

    /**
     * Configures the saved-filter dropdown and the hidden sorting dropdown, and installs a
     * back-key listener on v, the fragment's root view. The dropdowns are looked up through the
     * fragment's view.
     */
    private fun setupFilterView(v: View) {
        //Setup the saved filter dropdown
        val filterDropdown = view!!.findViewById<Dropdown>(R.id.dropdownSavedFilter)
        if (filterDropdown != null) {
            filterDropdown.setLabelText("Saved Filter:")
                    ?.setSelectionText(activeFilterName)
                    ?.setDropdownIconColor(resources.getColor(com.brandintegrity.R.color.colorPrimary))
                    ?.setOnItemSelectionListener(object : Dropdown.ItemSelectionListener {
                        // Applies the chosen filter at once and remembers the previous id and name
                        // so that a failed request can restore them.
                        override fun itemSelected(`object`: Any?) {
                            val item = `object` as DropdownItemProtocol
                            val previousFilterId = selectedFilterId
                            val previousFilterName = activeFilterName
                            selectedFilterId = item.`object` as String
                            activeFilterName = item.label
                            val selectionDropdown = view!!.findViewById<Dropdown>(R.id.dropdownSavedFilter)
                            selectionDropdown?.setSelectionText(activeFilterName)
                            //Update the main list
                            getApi()?.getActivity(selectedFilterId, 0, 10, activeSearchTerm)
                                    ?.subscribeOn(Schedulers.newThread())
                                    ?.observeOn(AndroidSchedulers.mainThread())
                                    ?.subscribe(object : Observer<ActivityListRes> {
                                        override fun onSubscribe(d: Disposable) {
                                            Timber.d("onSubscribe: ")
                                        }

                                        override fun onNext(value: ActivityListRes) {
                                            // The chosen filter's total caps paging from now on.
                                            lastActivityCount = value.count ?: 0
                                            activityFeedItemList.clear()
                                            activityFetchComplete.callback(value.activities)
                                            // Jumps back to the top, since the list now holds a
                                            // different filter's first page.
                                            view!!.findViewById<ListView>(R.id.listView)?.setSelection(0)
                                        }

                                        // On failure only the selection is rolled back; the list
                                        // keeps the previous filter's items.
                                        override fun onError(e: Throwable) {
                                            e.printStackTrace()
                                            selectedFilterId = previousFilterId
                                            activeFilterName = previousFilterName
                                            view?.findViewById<Dropdown>(R.id.dropdownSavedFilter)?.setSelectionText(activeFilterName)
                                        }

                                        override fun onComplete() {
                                            Timber.d("onComplete: ")
                                        }
                                    })
                        }
                    })
        }

        val sortingDropDown = view!!.findViewById<Dropdown>(R.id.dropdownSorting)
        sortingDropDown?.setLabelText("Sorting:")
                ?.setSelectionText("Most Recent")
                ?.setDropdownIconColor(resources.getColor(com.brandintegrity.R.color.colorPrimary))
                ?.setOnItemSelectionListener(object : Dropdown.ItemSelectionListener {
                    override fun itemSelected(`object`: Any?) {

                    }
                })

        // The sorting dropdown gets a single "Most Recent" option and is then hidden.
        val sortingTypes = ArrayList<DropdownItemProtocol>()
        sortingTypes.add(DropdownItemProtocol("Most Recent", 1))
        view!!.findViewById<Dropdown>(R.id.dropdownSorting)?.setItemList(sortingTypes)

        //Hide the sorting dropdown
        view!!.findViewById<Dropdown>(R.id.dropdownSorting)?.visibility = View.GONE

        //Setup the back button listener
        v.setFocusableInTouchMode(true)
        v.requestFocus()
        v.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(view: View?, i: Int, keyEvent: KeyEvent?): Boolean {
                // Back closes an open filter panel and restores the active tab's toolbar. The
                // listener returns false in every branch, so the event is never consumed and the
                // host still handles back as well.
                if (i == KeyEvent.KEYCODE_BACK) {
                    Timber.d("showingFilters: $showingFilters")
                    if (showingFilters) {
                        toggleFiltersView(false)
                        val activity = getActivity() as BIActivity
                        val fragment = activity.getActiveTabFragment()
                        fragment?.setupActionBar()
                        return false
                    } else {
                        return false
                    }
                }
                return false
            }
        })
    }

    /**
     * Does nothing without a delegate; otherwise closes a visible filter panel and installs the
     * default toolbar.
     */
    override fun setupActionBar() {
        if (delegate != null) {
            if (view!!.findViewById<LinearLayout>(R.id.containerFilters) != null) {
                val filters = view!!.findViewById<LinearLayout>(R.id.containerFilters)
                if (filters != null && filters.visibility == View.VISIBLE) {
                    toggleFiltersView(false)
                }
            }
            setupActionBarCallback.callback(null)
        }
    }

    override fun fragmentBecameVisible() {
        showActionBar(true, resources.getColor(com.brandintegrity.R.color.colorPrimary))
        setupActionBar()

        // The flag is consumed: it is cleared right after the refetch starts, so the feed reloads
        // once per request, replacing the list with the new first page.
        if (BIAppState.getInstance().refreshActivityFeed) {
            fetchData(true, null)
            BIAppState.getInstance().refreshActivityFeed = false
        }
    }

    /**
     * Restores the toolbar of whichever tab is active, refreshes the list, and shows a queued
     * toast at most once.
     */
    override fun onResume() {
        super.onResume()
        showActionBar(true, resources.getColor(com.brandintegrity.R.color.colorPrimary))
        val activity = getActivity() as BIActivity
        val currFragment = activity.getActiveTabFragment()
        currFragment?.setupActionBar()

        if (adapter != null) {
            adapter!!.notifyDataSetChanged()
        }
        if (pendingToastText != null) {
            showToast(view!!.findViewById<LinearLayout>(R.id.containerView), pendingToastText!!)
            pendingToastText = null
        }

    }

    /**
     * Shows and clears a queued toast, so repeated calls show it only once.
     */
    fun showPendingToast() {
        if (pendingToastText != null) {
            showToast(view!!.findViewById<LinearLayout>(R.id.containerView), pendingToastText!!)
            pendingToastText = null
        }
    }

    /**
     * Loads the first screen of data: bundled demo data in demo mode, otherwise filters plus the
     * first page from the data service.
     */
    fun initialDataFetch() {
        if (BIAppState.inDemoMode) {
            // Demo data is read 700 ms later on the main looper from the "activity.json" asset,
            // parsed with Gson and replaces the list; an IOException is only logged.
            Handler().postDelayed({
                try {
                    val `is` = context!!.assets.open("activity.json")

                    val size = `is`.available()

                    val buffer = ByteArray(size)
                    // The buffer is sized from available() and filled in one read before being
                    // decoded as UTF-8.
                    `is`.read(buffer)
                    `is`.close()
                    val json = String(buffer, Charset.forName("UTF-8"))

                    // Dates in the asset are parsed with this pattern, for example
                    // 2020-01-31T09:15:00+0000.
                    val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create()
                    val res = gson.fromJson(json, ActivityListRes::class.java)
                    activityFeedItemList.clear()
                    //We have our activityFeedList. Convert to list of CellModel
                    for (activityFeedItem in res.activities) {
                        activityFeedItemList.add(ActivityCellModel(ActivityCellModel.CellType.ActivityFeed, activityFeedItem))
                    }
                    if (adapter != null) {
                        adapter!!.notifyDataSetChanged()
                    }

                } catch (ex: IOException) {
                    ex.printStackTrace()
                }
            }, 700)
        } else {
            // Three callbacks: the first receives the filter list, the second the first activity
            // page, and the third only refreshes the adapter.
            BIDataService.get(activity!!.applicationContext)
                    .initalFetchActivityFeed(this, object : Callback {
                        override fun callback(param: Any?) {
                            val res = param as ActivityFilterListRes
                            var actFilters: List<ActivityFilterModel> = res.activityFilters
                            // Filters are put in their natural order before the dropdown is built
                            // and the default filter is looked up.
                            actFilters = Stream.of(actFilters).sorted().toList()
                            res.activityFilters = actFilters

                            // activityFiltersFetchComplete first sets the label to the first
                            // sorted filter; the lines below then override it with the default
                            // filter's name when one matches defaultFilterId.
                            activityFiltersFetchComplete.callback(res.activityFilters)
                            defaultFilterId = BIDataService.getDefaultActivityFilterId(res.activityFilters)

                            val filterDropdown = view!!.findViewById<Dropdown>(R.id.dropdownSavedFilter)
                            // getDropdownItemsList puts the default filter first, so it is row 0.
                            filterDropdown?.setSelectedItemIdx(0)
                            res.activityFilters.firstOrNull { it.id == defaultFilterId }?.let {
                                activeFilterName = it.name
                                filterDropdown?.setSelectionText(activeFilterName)
                            }

                        }
                    }, object : Callback {
                        override fun callback(param: Any?) {
                            // Only an ActivityListRes without an error code replaces the list; a
                            // missing count becomes 0, which blocks infinite scroll.
                            if (param is ActivityListRes) {
                                if (param.errorCode == null) {
                                    lastActivityCount = if (param.count != null) param.count!! else 0
                                    activityFeedItemList.clear()
                                    activityFetchComplete.callback(param.activities)
                                }
                            }
                        }
                    }, object : Callback {
                        override fun callback(param: Any?) {
                            if (adapter != null) {
                                adapter!!.notifyDataSetChanged()
                            }
                        }
                    })
        }

    }

    /**
     * Refetches from offset 0; refresh=true makes fetchActivity clear the list before appending.
     * The callback is called once the fetch ends or is skipped.
     */
    fun fetchData(refresh: Boolean, callback: Callback?) {
        if (BIAppState.inDemoMode) {
            // Same demo path as initialDataFetch, additionally calling the callback after the list
            // is replaced.
            Handler().postDelayed({
                try {
                    val `is` = context!!.assets.open("activity.json")

                    val size = `is`.available()

                    val buffer = ByteArray(size)
                    `is`.read(buffer)
                    `is`.close()
                    val json = String(buffer, Charset.forName("UTF-8"))

                    val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create()
                    val res = gson.fromJson(json, ActivityListRes::class.java)
                    activityFeedItemList.clear()
                    //We have our activityFeedList. Convert to list of CellModel
                    for (activityFeedItem in res.activities) {
                        activityFeedItemList.add(ActivityCellModel(ActivityCellModel.CellType.ActivityFeed, activityFeedItem))
                    }
                    if (adapter != null) {
                        adapter!!.notifyDataSetChanged()
                    }
                    if (callback != null) {
                        callback.callback(null)
                    }
                } catch (ex: IOException) {
                    ex.printStackTrace()
                }
            }, 700)
        } else {
            // Blocks onLoadMore until this fetch finishes; every branch below resets it.
            isRefreshing = true
            // Falls back to the default filter and keeps it as the selection, so later paging and
            // searches use the same id.
            selectedFilterId = if (selectedFilterId != null) selectedFilterId else defaultFilterId
            selectedFilterId?.let {
                fetchActivity(it, 0, refresh, object : Callback {
                    override fun callback(param: Any?) {
                        isRefreshing = false
                        if (callback != null) {
                            callback.callback(null)
                        }
                    }
                })
            } ?: run {
                isRefreshing = false
                callback?.callback(null)
            }
        }
    }

    /**
     * Loads one more page for the selected filter, or the default one, without clearing. It
     * requires one of the two ids, since the !! throws when both are null.
     */
    private fun fetchActivitySubset(offset: Int, callback: Callback?) {
        val filterId = if (selectedFilterId != null) selectedFilterId else defaultFilterId
        fetchActivity(filterId!!, offset, false, callback)
    }

    /**
     * Requests ten items at an offset derived from the page number. On success it clears if
     * refresh is set, then appends; the callback runs from onNext or onError.
     */
    private fun fetchActivity(filterId: String, offset: Int, refresh: Boolean, callback: Callback?) {
        Log.d(TAG, "fetchActivity: offset: $offset")
        // Page numbers start at 1: page 1 gives offset 0, page 3 gives (3 - 1) * 10 = 20, and 0 or
        // below also gives 0.
        val actualOffset = if (offset > 0) (offset - 1) * 10 else 0
        getApi()?.getActivity(filterId, actualOffset, 10, activeSearchTerm)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : Observer<ActivityListRes> {
                    override fun onSubscribe(d: Disposable) {
                        Timber.d("onSubscribe: ")
                    }

                    override fun onNext(value: ActivityListRes) {
                        if (refresh) {
                            activityFeedItemList.clear()
                        }
                        // A response without a count appends nothing and leaves lastActivityCount
                        // unchanged, although with refresh=true the list has already been cleared.
                        if (value.count != null) {
                            lastActivityCount = value.count!!
                            activityFetchComplete.callback(value.activities)
                        }
                        callback?.callback(null)
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        callback?.callback(null)
                    }

                    override fun onComplete() {
                        Timber.d("onComplete: ")
                    }
                })
    }

    /**
     * Replaces the list with six placeholder cells (0..5 inclusive) that carry no data.
     */
    private fun loadPlaceholderCells() {
        activityFeedItemList.clear()
        for (i in 0..5) {
            activityFeedItemList.add(ActivityCellModel(ActivityCellModel.CellType.Placeholder, null))
        }
        if (adapter != null) {
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Replaces the whole feed with the given items, each wrapped as an ActivityFeed cell.
     */
    fun updateActivity(activityFeedItems: List<ActivityFeedItem>) {
        activityFeedItemList.clear()
        for (activityFeedItem in activityFeedItems) {
            activityFeedItemList.add(ActivityCellModel(ActivityCellModel.CellType.ActivityFeed, activityFeedItem))
        }
        if (adapter != null) {
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Tracks whether the filter panel is open; the back-key listener reads it.
     */
    private var showingFilters = false
    private fun toggleFiltersView(show: Boolean) {
        showingFilters = show
        val filters = view!!.findViewById<LinearLayout>(R.id.containerFilters)
        filters?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Builds dropdown rows with the default filter first and the rest in input order. Example: [A,
     * B(default), C] gives [B, A, C]. With several defaults only the last one is kept, and the
     * earlier ones are left out.
     */
    private fun getDropdownItemsList(activityFilters: List<ActivityFilterModel>): List<DropdownItemProtocol> {
        val list = ArrayList<DropdownItemProtocol>()
        val secondaryList = ArrayList<DropdownItemProtocol>()

        var defaultItem: DropdownItemProtocol? = null
        for (filter in activityFilters) {
            if (filter.isDefault) {
                defaultItem = DropdownItemProtocol(filter.name, filter.id)
            } else {
                secondaryList.add(DropdownItemProtocol(filter.name, filter.id))
            }
        }
        if (defaultItem != null) {
            list.add(defaultItem)
        }
        list.addAll(secondaryList)
        return list
    }

    /**
     * Default toolbar titled "Activity": filter and search icons on the left, post icon on the
     * right. It first hides any search dropdown left open from search mode.
     */
    private var setupActionBarCallback: Callback = object : Callback {
        override fun callback(`object`: Any?) {
            val activity = getActivity() as BIActivity
            activity.hideDropdownView()

            val filterTools = TBTool(TBOptions.ToolType.FilterIcon, filterAction)
            val searchTools = TBTool(TBOptions.ToolType.SearchIcon, searchAction)
            val postTool = TBTool(TBOptions.ToolType.PostIcon, postAction)
            val toolbarOptions = TBOptions(Arrays.asList(filterTools, searchTools), Arrays.asList(postTool), com.brandintegrity.R.color.white, com.brandintegrity.R.color.colorPrimary, "Activity")
            if (delegate != null) {
                delegate!!.titleBarSetup(toolbarOptions)
            }
        }
    }

    /**
     * Swaps in the updated item for every cell whose item has the same id. Placeholder cells have
     * null data and are skipped.
     */
    override fun updateChildItem(item: Any) {
        val updatedItem = item as ActivityFeedItem

        for (i in 0 until activityFeedItemList.size) {
            val cellModel = activityFeedItemList[i]
            val updatableItem = cellModel.data as ActivityFeedItem?
            if (updatableItem != null && updatableItem.id == updatedItem.id) {
                //Update the cell data with the updated item
                cellModel.data = updatedItem
                //Update the list with the updated cell data
                activityFeedItemList[i] = cellModel
            }
        }

        if (adapter != null) {
            adapter!!.notifyDataSetChanged()
        }
    }

    companion object {
        /**
         * Text of the empty-list view.
         */
        private val NO_ACTIVITY = "No Activity"
        /**
         * Shared by all instances, so once the profile has been loaded, later fragments skip the
         * request unless no stored user exists.
         */
        var fetchedCurrUser = false
    }
}
