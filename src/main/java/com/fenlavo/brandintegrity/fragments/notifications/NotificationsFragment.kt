/*
 * Shows the user's notifications in a paged list with pull-to-refresh, an edit mode, and actions
 * to mark items read or delete them. fetchNotifications starts a full load: it bumps
 * fetchGeneration, empties the shared notifications list and requests page 0 through
 * fetchNotificationsSubset. Scrolling then requests later pages, which are appended to the same
 * list the adapter shows. Responses from an older generation are dropped. Mark and delete calls go
 * to the server without waiting, while the local list and the badge change at once.
 */
package com.fenlavo.brandintegrity.fragments.notifications

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar

import butterknife.ButterKnife

import com.brandintegrity.R
import com.fenlavo.brandintegrity.activities.BIActivity
import com.fenlavo.brandintegrity.adapters.NotificationAdapter
import com.fenlavo.brandintegrity.comms.BIAppState
import com.fenlavo.brandintegrity.fragments.base.BIBaseFragment
import com.fenlavo.brandintegrity.fragments.base.FragmentBecameVisibleInterface
import com.fenlavo.brandintegrity.models.NotificationModel
import com.fenlavo.brandintegrity.models.response.NotificationListRes
import com.fenlavo.brandintegrity.models.response.NotificationRes
import com.fenlavo.brandintegrity.models.toolbar.TBOptions
import com.fenlavo.brandintegrity.models.toolbar.TBTool
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.delegates.InfiniteScrollListener
import com.fenlavo.emoba.utils.EMDateUtils
import com.fenlavo.emoba.widgets.controls.EMTextView

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.Arrays
import java.util.Date

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response

import timber.log.Timber

class NotificationsFragment : BIBaseFragment(), FragmentBecameVisibleInterface {
    internal var adapter: NotificationAdapter? = null
    /**
     * True while edit mode is on: item taps do not navigate, and the bottom toolbar is shown.
     */
    @JvmField internal var editing = false
    /**
     * Total count reported by the server on the last successful page; the scroll listener loads
     * more only while its item count is below this.
     */
    @JvmField internal var lastNotificationCount = 0
    /**
     * Shared backing list: the adapter is given this same instance, and changes here appear after
     * notifyDataSetChanged.
     */
    internal var notifications: MutableList<NotificationModel> = ArrayList()
    /**
     * Label of the toolbar's right text button; it is read only when setupActionBar builds the
     * toolbar, so a change shows only after a rebuild.
     */
    @JvmField internal var editBtnText = "Edit"
    /**
     * Row offset of the latest page request, derived from the page number in
     * fetchNotificationsSubset.
     */
    private var notificationFetchOffset = 0
    /**
     * Page size for getNotifications.
     */
    private val notificationFetchLimit = 10
    /**
     * Counts full loads; each page request captures the value at its start and ignores its result
     * if a newer full load has begun since.
     */
    private var fetchGeneration = 0
    private val fetchDisposables = CompositeDisposable()

    override fun onDestroyView() {
        // Disposes in-flight page requests first, because their handlers call requireView(), which
        // needs the view to still exist.
        fetchDisposables.clear()
        super.onDestroyView()
    }

    override fun setupActionBar() {
        // Runs the toolbar builder held in the setupActionBar property, but only when a delegate
        // exists to receive it.
        if (delegate != null) setupActionBar.callback(null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_notifications, container, false)
        ButterKnife.bind(this, view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Shows the given message as a toast inside containerView after local deletions.
        val itemsDeletedCallback = object : Callback {
            override fun callback(obj: Any?) {
                showToast(containerView!!, obj as String)
            }
        }

        requireView().findViewById<EMTextView>(com.fenlavo.brandintegrityandroid.R.id.btnMarkAll)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // With selected items, only those are marked read one by one; with none selected,
                // the button marks everything read.
                val selectedItems = adapter?.getSelectedItems()
                if (selectedItems != null && selectedItems.isNotEmpty()) {
                    for (notificationModel in selectedItems) {
                        markOneRead(notificationModel)
                    }
                } else {
                    // Marks all read on the server and locally, and zeroes the badge without
                    // waiting for the server's answer.
                    getApi()?.markAllNotificationsRead()?.enqueue(notificationEmptyResCallback)
                    notifications.forEach { notificationModel ->
                        notificationModel.isNew = false
                    }
                    (activity as BIActivity).updateNotificationBadge(0)
                }

                // Both branches end by leaving edit mode and clearing the selection.
                stopEditing()
                adapter?.clearSelectedItems()
                adapter?.setInEditMode(false)
            }
        })

        requireView().findViewById<EMTextView>(com.fenlavo.brandintegrityandroid.R.id.btnDelete)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val selectedItems: List<NotificationModel>? = adapter?.getSelectedItems()

                // A null selection, which means there is no adapter, does nothing; an empty
                // selection means delete everything.
                if (selectedItems != null) {
                    if (selectedItems.isNotEmpty()) {
                        for (notificationModel in selectedItems) {
                            // Each deletion is sent as its own server call, and the row is removed
                            // from the shared list.
                            getApi()?.deleteNotification(notificationModel.id)?.enqueue(notificationEmptyResCallback)
                            notifications.remove(notificationModel)
                        }

                        // The toast wording follows the count: exactly one removed row gives the
                        // singular message.
                        if (selectedItems.size == 1) itemsDeletedCallback.callback("Post has been successfully removed.")
                        else itemsDeletedCallback.callback("Posts have been successfully removed.")
                    } else {
                        // Clear all
                        getApi()?.deleteAllNotifications()?.enqueue(notificationEmptyResCallback)
                        notifications.clear()

                        adapter?.notifyDataSetChanged()

                        itemsDeletedCallback.callback("Posts have been successfully removed.")
                    }
                    stopEditing()
                    adapter?.clearSelectedItems()
                    adapter?.setInEditMode(false)
                }
            }
        })

        // Created after the button listeners, which read the nullable adapter field only when
        // clicked.
        adapter = NotificationAdapter(activity!!, notifications)

        adapter?.setItemCheckedCallback(object : Callback {
            override fun callback(obj: Any?) {
                // When the adapter passes true, both bottom buttons switch to labels for the
                // selection; false restores the all-items labels.
                requireView().findViewById<EMTextView>(com.fenlavo.brandintegrityandroid.R.id.btnMarkAll)?.text = if ((obj as Boolean)) "Mark Read" else "Mark All Read"
                requireView().findViewById<LinearLayout>(com.fenlavo.brandintegrityandroid.R.id.bottomToolbar)?.findViewById<EMTextView>(com.fenlavo.brandintegrityandroid.R.id.btnDelete)?.text = if ((obj as Boolean)) "Delete" else "Delete All"
            }
        })

        adapter?.setItemDeletedCallback(object : Callback {
            override fun callback(obj: Any?) {
                // A row-level delete sends the server call and shows the toast.
                getApi()?.deleteNotification((obj as NotificationModel).id)?.enqueue(notificationEmptyResCallback)
                itemsDeletedCallback.callback("Post has been successfully removed.")
            }
        })

        adapter?.setItemClickedCallback(object : Callback {
            override fun callback(obj: Any?) {
                // Taps navigate only outside edit mode; obj is the tapped row's position in the
                // adapter.
                if (!editing) {
                    val index = obj as Int
                    val notificationModel: NotificationModel? = adapter?.getItem(index)
                    if (notificationModel != null && notificationModel.type != null) {
                        var route = ""
                        // Each type maps to an app route built from relatedItemId; for example, a
                        // ReviewPost with id 42 gives /Post/Review?postId=42. Unlisted types leave
                        // the route empty, so no navigation happens.
                        when (notificationModel.type) {
                            NotificationModel.NotificationType.PostLiked -> route = "/Activity/Summary/" + notificationModel.relatedItemId
                            NotificationModel.NotificationType.ReviewPost -> route = "/Post/Review?postId=" + notificationModel.relatedItemId
                            NotificationModel.NotificationType.PublishedPost -> route = "/Activity/Summary/" + notificationModel.relatedItemId
                            NotificationModel.NotificationType.ReturnedPost -> route = "/Post/Submission?postId=" + notificationModel.relatedItemId
                            NotificationModel.NotificationType.AchievementEarned -> route = "Achievements"
                            NotificationModel.NotificationType.Recognized -> route = "/Activity/Summary/" + notificationModel.relatedItemId
                            NotificationModel.NotificationType.Comment -> route = "/Activity/Summary/" + notificationModel.relatedItemId
                            NotificationModel.NotificationType.Survey -> route = "/Survey/Landing/" + notificationModel.relatedItemId
                            else -> {}
                        }

                        // The row is marked read before navigating, including for types that have
                        // no route.
                        markOneRead(notificationModel)

                        if (route != "") {
                            (activity as BIActivity).getRouter()?.fireRouteChange(route)
                        }
                    }
                }
            }
        })

        requireView().findViewById<ListView?>(com.fenlavo.brandintegrityandroid.R.id.lvNotifications)?.adapter = adapter
        // The layout's empty view is shown while the adapter has no rows.
        requireView().findViewById<ListView?>(com.fenlavo.brandintegrityandroid.R.id.lvNotifications)?.emptyView = view.findViewById(R.id.emptyView)

        // Footer spinner that stays visible while a further page is loading.
        val footerView = activity!!.layoutInflater.inflate(R.layout.listview_footer_spinner, null)
        val spinner = footerView.findViewById<View>(R.id.progressBar) as ProgressBar

        requireView().findViewById<ListView>(com.fenlavo.brandintegrityandroid.R.id.lvNotifications)?.addFooterView(footerView)

        requireView().findViewById<ListView>(com.fenlavo.brandintegrityandroid.R.id.lvNotifications)?.setOnScrollListener(object : InfiniteScrollListener() {
            // For example, with lastNotificationCount 25 and 20 items counted, the next page is
            // requested; once the count reaches 25, nothing more loads.
            override fun onLoadMore(page: Int, totalItemsCount: Int): Boolean {
                // Load the next page only while more items exist and no pull-to-refresh is running
                if (totalItemsCount < lastNotificationCount && !requireView().findViewById<SwipeRefreshLayout>(com.fenlavo.brandintegrityandroid.R.id.swipeRefreshLayout)!!.isRefreshing) {
                    spinner.visibility = View.VISIBLE
                    // The callback hides the spinner once the request finishes, whether or not it
                    // succeeds.
                    // The listener counts pages from 1; fetchNotificationsSubset from 0.
                    fetchNotificationsSubset(page - 1, object : Callback {
                        override fun callback(obj: Any?) {
                            spinner.visibility = View.GONE
                        }
                    })

                    return true
                }

                return false
            }
        })

        // Initial load when the view is created; it passes no callback because no refresh
        // indicator is showing.
        fetchNotifications(true, null)

        // Pull-to-refresh reloads from page 0. The callback turns the indicator off on every
        // outcome: success, error message, stale response, failure or demo data.
        requireView().findViewById<SwipeRefreshLayout>(com.fenlavo.brandintegrityandroid.R.id.swipeRefreshLayout)?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                requireView().findViewById<SwipeRefreshLayout?>(com.fenlavo.brandintegrityandroid.R.id.swipeRefreshLayout)?.isRefreshing = true
                fetchNotifications(true, object : Callback {
                    override fun callback(obj: Any?) {
                        requireView().findViewById<SwipeRefreshLayout?>(com.fenlavo.brandintegrityandroid.R.id.swipeRefreshLayout)?.isRefreshing = false
                    }
                })
            }
        })
    }

    /**
     * Marks every entry in the shared list that has the same id as read, both on the server and
     * locally, then adjusts the badge.
     */
    private fun markOneRead(notificationModel: NotificationModel) {
        // Read before the loop, because the passed model may be the same object that the loop sets
        // to not new.
        val wasUnread = notificationModel.isNew
        notifications.forEach { savedNotification ->
            if (savedNotification.id == notificationModel.id) {
                getApi()?.markNotificationRead(savedNotification.id)?.enqueue(notificationEmptyResCallback)
                savedNotification.isNew = false
            }
        }

        // For example, with totalUnread 5 and an unread model, the badge drops to 4; an already
        // read model leaves it at 5.
        adapter?.notifyDataSetChanged()
        // Only an unread notification lowers the unread count.
        if (wasUnread) (activity as BIActivity).updateNotificationBadge((activity as BIActivity).totalUnread - 1)
    }

    /**
     * Resets the edit flag and the button label, hides the bottom toolbar, and rebuilds the
     * toolbar. The adapter's edit mode is reset separately by each caller.
     */
    private fun stopEditing() {
        editing = false
        editBtnText = "Edit"
        requireView().findViewById<LinearLayout?>(com.fenlavo.brandintegrityandroid.R.id.bottomToolbar)?.visibility = View.GONE
        setupActionBar()
    }

    /**
     * Shared callback for the mark and delete calls; it ignores both responses and failures, so
     * the local list stays as changed whatever the server answers.
     */
    internal var notificationEmptyResCallback: retrofit2.Callback<ResponseBody> = object : retrofit2.Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            // No action neccessary
        }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            // No action neccessary
        }
    }

    /**
     * The generation bump comes before the clear, so responses still pending from the previous
     * load are discarded instead of refilling the emptied list.
     */
    fun fetchNotifications(refreshing: Boolean, callback: Callback?) {
        fetchGeneration++
        notifications.clear()

        // Demo mode fills in three fixed samples, dated now, 30 minutes ago and 4 hours ago,
        // without any server call.
        if (BIAppState.inDemoMode) {
            notifications.add(NotificationModel("1", "Jordan has recognized you!", "Jordan is Prepared",
                    Date(), "", NotificationModel.NotificationType.Recognized, true))

            notifications.add(NotificationModel("2", "You have a new recognition to review!", "Morgan wears the crown again.",
                    EMDateUtils.dateByAddingMinutes(Date(), -30), "", NotificationModel.NotificationType.ReviewPost, true))

            notifications.add(NotificationModel("3", "Casey has recognized you!", "Casey is Prepared",
                    EMDateUtils.dateByAddingHours(Date(), -4), "", NotificationModel.NotificationType.Recognized, false))

            adapter?.notifyDataSetChanged()
            callback?.callback(null)
        } else {
            fetchNotificationsSubset(0, callback)
        }
    }

    /**
     * Requests one page and appends its rows; it never clears, so page 0 replaces the list only
     * when called through fetchNotifications. If getApi() returns null, no request runs and
     * callback is not called.
     */
    fun fetchNotificationsSubset(page: Int, callback: Callback?) {
        // The page number becomes a row offset. For example, page 2 requests rows 20 to 29.
        notificationFetchOffset = page * notificationFetchLimit
        // Captured now so the handlers can tell whether a newer full load started while this
        // request was in flight.
        val generation = fetchGeneration

        // The request runs on a new thread, and results arrive on the main thread, where the list
        // and views are changed.
        getApi()?.getNotifications(notificationFetchOffset, notificationFetchLimit)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : Observer<NotificationListRes> {
                    override fun onSubscribe(d: Disposable) {
                        Timber.d("onSubscribe: ")
                        // Tracked so that onDestroyView can dispose this request.
                        fetchDisposables.add(d)
                    }

                    override fun onNext(apiRes: NotificationListRes) {
                        // If errorMessage is set, no rows are added and the list is not refreshed;
                        // callback is still called.
                        if (generation != fetchGeneration) {
                            // A stale response only releases the caller, for example to hide the
                            // spinner, and leaves the list alone.
                            if (callback != null) callback.callback(null)
                            return
                        }
                        if (apiRes.errorMessage == null) {
                            // The server's total decides whether more pages load; for example, a
                            // count of 25 after two pages of 10 still allows page 2.
                            lastNotificationCount = apiRes.count
                            for (notificationRes: NotificationRes in apiRes.notifications) {
                                val notificationModel = NotificationModel(notificationRes)
                                notifications.add(notificationModel)
                            }
                            // After the rows show, the callback runs. The badge then takes the
                            // server's unread total, and any refresh indicator is stopped.
                            adapter?.notifyDataSetChanged()

                            if (callback != null) callback.callback(null)

                            (activity as BIActivity).updateNotificationBadge(apiRes.totalUnread)
                            requireView().findViewById<SwipeRefreshLayout?>(com.fenlavo.brandintegrityandroid.R.id.swipeRefreshLayout)?.isRefreshing = false
                        } else if (callback != null) callback.callback(null)
                    }

                    // A failure on any page empties the whole list, including pages loaded
                    // earlier. callback is still called here.
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        Timber.d("onError: ")
                        // Only an error on the current generation empties the list; a stale error
                        // leaves the newer list untouched.
                        if (generation == fetchGeneration) {
                            notifications.clear()
                            adapter?.notifyDataSetChanged()
                        }
                        if (callback != null) callback.callback(null)
                    }

                    override fun onComplete() {
                        Timber.d("onComplete: ")
                    }
                })
    }

    /**
     * Layout that toasts are shown in; it is looked up on each access, so reading it needs the
     * view to exist.
     */
    val containerView: ViewGroup?
        get() = requireView().findViewById<LinearLayout>(com.fenlavo.brandintegrityandroid.R.id.containerView)


    override fun fragmentBecameVisible() {
        // Runs when the fragment becomes visible: shows the action bar in the primary color and
        // rebuilds the toolbar.
        showActionBar(true, resources.getColor(R.color.colorPrimary))
        setupActionBar()
    }

    /**
     * Builds the title bar options each time it runs, so the right button always carries the
     * current editBtnText.
     */
    internal var setupActionBar: Callback = object : Callback {
        override fun callback(obj: Any?) {
            val editAction = object : Callback {
                override fun callback(obj: Any?) {
                    // Flips edit mode on both the fragment and the adapter, relabels the button
                    // Cancel or Edit, rebuilds the toolbar so the new label appears, and shows or
                    // hides the bottom toolbar.
                    editing = !editing
                    if (adapter != null) adapter?.setInEditMode(editing)
                    editBtnText = if (editing) "Cancel" else "Edit"
                    setupActionBar()
                    requireView().findViewById<LinearLayout?>(com.fenlavo.brandintegrityandroid.R.id.bottomToolbar)?.visibility = if (editing) View.VISIBLE else View.GONE
                }
            }

            val gearAction = object : Callback {
                override fun callback(obj: Any?) {
                    // Opens the notification settings screen as a modal over the current activity.
                    val notificationSettings = NotificationSettingsModalFragment()
                    (context as BIActivity).showModalView(notificationSettings, true)
                }
            }

            // The gear icon goes in the first tool list and the Edit or Cancel text button in the
            // second, under the title Notifications.
            val tbTools: MutableList<TBTool> = mutableListOf(TBTool(TBOptions.ToolType.GearIcon, gearAction))
            val rightTools = Arrays.asList(TBTool(TBOptions.ToolType.TextBtn, editBtnText, editAction))
            val opts = TBOptions(tbTools, rightTools, R.color.white, R.color.colorPrimary, "Notifications")

            // Without a delegate, the options are built but never applied.
            if (getDelegate() != null) {
                getDelegate()!!.titleBarSetup(opts)
            }
        }
    }
}
