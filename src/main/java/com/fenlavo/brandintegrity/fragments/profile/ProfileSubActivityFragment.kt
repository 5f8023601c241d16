/*
 * Shows a profile's activity feed as a paged list with pull-to-refresh and infinite scroll.
 * fetchActivity requests 30 entries at a time from api on a new thread and delivers the response
 * on the main thread. There, activityFetchComplete turns each entry into a
 * ProfileActivityCellModel, appends it to the shared items list and refreshes the adapter. A first
 * page clears items, so the initial load, a pull-to-refresh and becameVisible all rebuild the list
 * from scratch. lastActivityCount and isRefreshing gate the scroll listener, and the subscriptions
 * held in disposables are dropped when the view is destroyed.
 */
package com.fenlavo.brandintegrity.fragments.profile

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import com.brandintegrity.R
import com.fenlavo.brandintegrity.fragments.base.BIBaseFragment
import com.fenlavo.brandintegrity.models.cells.ProfileActivityCellModel
import com.fenlavo.brandintegrity.models.response.ProfileActivityModel
import com.fenlavo.brandintegrity.models.response.ProfileActivityRes
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.delegates.EMTabFragmentInterface
import com.fenlavo.emoba.delegates.InfiniteScrollListener
import com.github.ksoichiro.android.observablescrollview.ObservableListView

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import timber.log.Timber

class ProfileSubActivityFragment: BIBaseProfileTabFragment(), EMTabFragmentInterface {
    var progressBar: ProgressBar? = null
    /**
     * Total count from the server's latest response; because it starts at 0, load-more stays
     * blocked until the first page arrives.
     */
    var lastActivityCount = 0
    /**
     * True only while a pull-to-refresh fetch is in flight, so infinite scroll does not append
     * pages to a list that is being rebuilt.
     */
    var isRefreshing = false
    /**
     * Holds every request subscription; it is cleared in onDestroyView so late responses stop
     * reaching a fragment that has no view.
     */
    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        disposables.clear()
        isRefreshing = false
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Footer spinner shown while more items are loading
        val footerView = activity!!.layoutInflater.inflate(R.layout.listview_footer_spinner, null)
        progressBar = footerView.findViewById(R.id.progressBar) as ProgressBar

        val listView = view.findViewById(com.fenlavo.brandintegrityandroid.R.id.listView) as ObservableListView?
        val emptyListViewText = view.findViewById(com.fenlavo.brandintegrityandroid.R.id.emptyListViewText) as TextView?

        listView?.addFooterView(footerView)
        listView?.setEmptyView(emptyListViewText)
        swipeRefreshLayout!!.isEnabled = true
        // Rows are cleared and the adapter is notified before the request, so the old feed
        // disappears at once instead of mixing with the new first page.
        swipeRefreshLayout!!.setOnRefreshListener {
            isRefreshing = true
            items.clear()
            adapter?.notifyDataSetChanged()
            fetchActivity(0, Callback {
                swipeRefreshLayout?.isRefreshing = false
                isRefreshing = false
            })
        }

        // Fetch initial data
        fetchActivity(0, Callback { swipeRefreshLayout?.isRefreshing = false })

        listView?.setOnScrollListener(object : InfiniteScrollListener(15) {
            override fun onLoadMore(page: Int, totalItemsCount: Int): Boolean {
                // Loads more only while fewer rows are shown than the server total and no refresh
                // is running; otherwise it hides the footer spinner and returns false to the
                // listener.
                if (totalItemsCount < lastActivityCount && !isRefreshing) {
                    progressBar?.visibility = View.VISIBLE

                    fetchActivity(page, Callback { swipeRefreshLayout!!.isRefreshing = false })
                    return true
                } else {
                    progressBar?.visibility = View.GONE
                    return false
                }
            }
        })

    }

    fun fetchActivity(offset: Int, callback: Callback?) {
        Log.d(TAG, "fetchActivity: offset: " + offset)

        // Converts the scroll page into a row offset at 30 rows per page: page 3 gives (3 - 1) *
        // 30 = 60, while 0 and 1 both give 0.
        var pageOffset= 0
        if (offset > 0) {
            pageOffset = (offset - 1) * 30
        }


        // Turned on here; each caller's callback turns it off after onNext or onError.
        swipeRefreshLayout?.isRefreshing = true

        if (profile != null && profile?.userId != null) {
            api?.getProfileActivity(profile!!.userId, pageOffset.toInt(),  30)
                    ?.subscribeOn(Schedulers.newThread())
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe(object : Observer<ProfileActivityRes> {
                        override fun onSubscribe(d: Disposable) {
                            Timber.d("onSubscribe: ")
                            disposables.add(d)
                        }

                        override fun onNext(value: ProfileActivityRes) {

                            // A response without totalCount adds no rows and leaves
                            // lastActivityCount unchanged, but the callback below still runs to
                            // stop the spinner.
                            if (value.totalCount != null) {
                                lastActivityCount = value.totalCount!!
                                // A first page replaces the rows a re-attached tab still holds.
                                if (pageOffset == 0) items.clear()

                                activityFetchComplete.callback(value.activity)
                            }

                            if (callback != null) {
                                callback.callback(null)
                            }
                        }

                        // Errors are only printed; the callback still runs so the caller's
                        // cleanup, such as stopping the spinner, still happens.
                        override fun onError(e: Throwable) {
                            e.printStackTrace()

                            if (callback != null) {
                                callback.callback(null)
                            }
                        }

                        override fun onComplete() {
                            Timber.d("onComplete: ")
                        }
                    })
        }
    }

    /**
     * Receives the raw activity list from onNext, appends one cell per entry to items, and
     * notifies the adapter once after the whole batch.
     */
    internal val activityFetchComplete: Callback = object :Callback {
        override fun callback(data: Any?) {
            if (data != null) {
                // Cast param to list of activity models
                val activityItems = data as List<ProfileActivityModel>
                for (activity in activityItems) {

                    var date: Date? = null
                    try {
                        // 'Z' is a quoted literal, so no zone is read from the text: the server's
                        // times are UTC. Entries that fail to parse are skipped.
                        val utcDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
                        utcDateFormat.timeZone = TimeZone.getTimeZone("UTC")
                        // The regex trims fractional seconds to their first three digits, so
                        // .1234567 becomes .123 and the SSS field reads them as milliseconds.
                        date = utcDateFormat.parse(activity.date?.replace(Regex("(\\.\\d{3})\\d*"), "$1"))
                    } catch (e: ParseException) {
                        e.printStackTrace()
                        continue
                    }
                    val type = activity.type
                    var typeDrawable = 0
                    // Set the icon based on the type of activity (i.e. posts, likes, achievements, etc.)
                    when (ProfileActivityCellModel.ProfileActivityType.values()[type]) {
                        ProfileActivityCellModel.ProfileActivityType.CommentsReceived, ProfileActivityCellModel.ProfileActivityType.CommentsWritten -> {
                            typeDrawable = R.drawable.comment_icon
                        }
                        ProfileActivityCellModel.ProfileActivityType.LikesReceived -> {
                            typeDrawable = R.drawable.like_icon
                        }
                        ProfileActivityCellModel.ProfileActivityType.AchievementsReceived -> {
                            typeDrawable = R.drawable.achievements_icon
                        }
                        else -> {
                            typeDrawable = R.drawable.post_icon
                        }
                    }

                    // date is non-null here because an entry whose date fails to parse never
                    // reaches this line; each cell also gets this fragment as its last argument.
                    items.add(ProfileActivityCellModel(this@ProfileSubActivityFragment.activity!!, typeDrawable, date!!, activity.summary, activity.activityId, activity.summaryReplaces, this@ProfileSubActivityFragment))
                }

                adapter?.notifyDataSetChanged()
            }
        }
    }

    override fun becameVisible() {
        // Each time the tab is shown, the first page is fetched again, which clears and rebuilds
        // the rows through onNext.
        fetchActivity(0, Callback { swipeRefreshLayout?.isRefreshing = false })
    }

    override fun becameHidden() {
    }
}
