/*
 * Shows one activity post and its comments in a pull-to-refresh list, and lets the user add new
 * comments and edit existing ones. fetchData loads the post for activityId into activityModel, and
 * setupListData flattens that model into the activityDetails cells that the shared ActivityAdapter
 * renders. Adding a comment goes through the list footer: it opens an input tool, shows the
 * comment locally, sends it, and then swaps in the saved comment or removes the local one. Changes
 * to the post are passed up to the parent fragment through updateChildItem. activityId must be set
 * before the view is created, because onViewCreated starts the first fetch right away.
 */
package com.fenlavo.brandintegrity.fragments.activity

import android.content.Context
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.Toast

import butterknife.ButterKnife

import com.brandintegrity.R
import com.fenlavo.brandintegrity.activities.BIActivity
import com.fenlavo.brandintegrity.adapters.ActivityAdapter
import com.fenlavo.brandintegrity.comms.BIAppState
import com.fenlavo.brandintegrity.comms.BIDateUtils
import com.fenlavo.brandintegrity.fragments.base.BIBaseRefreshableFragment
import com.fenlavo.brandintegrity.fragments.base.DataParentDelegate
import com.fenlavo.brandintegrity.fragments.tools.CommentInputToolFragment
import com.fenlavo.brandintegrity.models.ActivityCellModel
import com.fenlavo.brandintegrity.models.ActivityCommentModel
import com.fenlavo.brandintegrity.models.ActivityFeedItem
import com.fenlavo.brandintegrity.models.response.ActivityRes
import com.fenlavo.brandintegrity.models.response.CommentRes
import com.fenlavo.brandintegrity.models.toolbar.TBOptions
import com.fenlavo.brandintegrity.models.toolbar.TBTool
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.delegates.OnBackPressedListener
import com.fenlavo.emoba.utils.EMDateUtils

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.Date

import kotlinx.android.synthetic.main.fragment_activity_detail.*

import timber.log.Timber

class ActivityDetailFragment : BIBaseRefreshableFragment(), DataParentDelegate, OnBackPressedListener {

    /**
     * Id sent to getSingleActivity. It is set through setActivityModelId and read only when a
     * fetch starts.
     */
    var activityId: String? = null
    /**
     * Latest post from the server. It is changed in place when comments are added, and it is the
     * source for every rebuild in setupListData.
     */
    var activityModel: ActivityFeedItem? = null
    var adapter: ActivityAdapter? = null
    /**
     * Backing list owned by the adapter. It holds the detail cell at index 0 and then one cell per
     * comment, in order.
     */
    private val activityDetails = ArrayList<ActivityCellModel>()
    /**
     * When true, onViewCreated opens the add-comment input as soon as the footer is wired up.
     */
    var openCommentViewOnLoad = false
    @JvmName("setOpenCommentViewOnLoadFn") fun setOpenCommentViewOnLoad(open: Boolean) { openCommentViewOnLoad = open }
    var commentContainer: LinearLayout? = null
    /**
     * Pending list position to scroll to, where -1 means none. setupListData uses it once and then
     * resets it to -1.
     */
    var scrollToPosition = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_activity_detail, container, false)
        ButterKnife.bind(this, view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val refreshLayout = view.findViewById<View>(R.id.swipeRefreshLayout) as SwipeRefreshLayout
        swipeRefreshLayout = refreshLayout

        // Needs an attached activity, because activity!! throws otherwise.
        adapter = ActivityAdapter(activity!!, this, activityDetails)
        adapter?.setInDetailMode(true)
        // When the adapter reports an edited post, the change is sent to a parent ActivityFragment
        // so the feed stays in sync.
        adapter?.setPostUpdatedAction(object: Callback {
            override fun callback(data: Any?) {
                if (parentFragmentDelegate != null && parentFragmentDelegate is ActivityFragment) {
                    (parentFragmentDelegate as ActivityFragment).updateChildItem(data!!)
                }
            }
        })

        listView?.adapter = adapter

        // Pull-to-refresh reloads the same activity. The spinner is cleared again once fetchData
        // reports back.
        swipeRefreshLayout?.setOnRefreshListener {
            swipeRefreshLayout?.isRefreshing = false
            fetchData(object: Callback {
                override fun callback(data: Any?) {
                    swipeRefreshLayout?.isRefreshing = false
                }
            })
        }

        val footerView = layoutInflater.inflate(R.layout.footer_simple_comment, null)

        commentContainer = footerView.findViewById<View>(R.id.commentContainer) as LinearLayout
        commentContainer?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // The footer stays hidden while the input tool is open. The back action and Save
                // below make it visible again.
                commentContainer!!.visibility = View.GONE
                val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Forces the soft keyboard up before the input tool fragment is shown.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
                val fragment = CommentInputToolFragment()
                fragment.setMode(CommentInputToolFragment.CommentMode.Add)
                        .setSaveAction(View.OnClickListener {
                            if (activity != null) {
                                (activity as BIActivity).hideKeyboardView()
                            }
                            commentContainer!!.visibility = View.VISIBLE

                            // Empty or null text saves nothing. The footer is still restored
                            // above.
                            if (fragment.getCommentTxt() != null && fragment.getCommentTxt()!!.isNotEmpty()) {
                                val model = ActivityCommentModel()
                                model.commentText = fragment.getCommentTxt()!!
                                model.dateCreated = EMDateUtils.formattedStringFromDate(Date(), BIDateUtils.dateFormat)
                                model.isPublic = true
                                model.user = BIAppState.getInstance().currUserModel
                                // The comment appears at once only when there is a current user.
                                // Otherwise nothing is shown until the server replies, and onNext
                                // then appends the returned comment.
                                if (BIAppState.getInstance().currUserModel != null) {
                                    activityModel?.let { item ->
                                        item.comments.add(model)
                                        item.statistics.commentsCount = item.comments.size
                                        // The comment count doubles as a list index because the
                                        // detail cell sits at 0. For example, with 3 comments the
                                        // new one is cell 3.
                                        scrollToPosition = item.comments.size
                                    }
                                    setupListData()
                                }

                                activityModel?.let { item ->
                                    val appContext = activity?.applicationContext
                                    api?.addComment(item.id, model)
                                            ?.subscribeOn(Schedulers.newThread())
                                            ?.observeOn(AndroidSchedulers.mainThread())
                                            ?.subscribe(object : Observer<CommentRes> {
                                                override fun onSubscribe(d: Disposable) {
                                                }
                                                override fun onNext(commentRes: CommentRes) {
                                                    // Replace the locally added comment with the saved one, or append it if none was added
                                                    val localIndex = item.comments.indexOfFirst { it === model }
                                                    if (localIndex >= 0) item.comments.set(localIndex, commentRes.comment) else item.comments.add(commentRes.comment)
                                                    item.statistics.commentsCount = item.comments.size
                                                    scrollToPosition = item.comments.size
                                                    setupListData()

                                                    // The user returned with the saved comment becomes
                                                    // the app's current user.
                                                    appContext?.let { BIAppState.getInstance().setCurrentUserModel(it, commentRes.comment.user) }

                                                    // Update parent
                                                    if (parentFragmentDelegate != null && parentFragmentDelegate is ActivityFragment) {
                                                        (parentFragmentDelegate as ActivityFragment).updateChildItem(item)
                                                    }
                                                }
                                                override fun onError(e: Throwable) {
                                                    e.printStackTrace()
                                                    // Rolls back the local comment, if one was added,
                                                    // and refreshes the count and list.
                                                    val localIndex = item.comments.indexOfFirst { it === model }
                                                    if (localIndex >= 0) {
                                                        item.comments.removeAt(localIndex)
                                                        item.statistics.commentsCount = item.comments.size
                                                        setupListData()
                                                    }
                                                    appContext?.let { Toast.makeText(it, "Comment could not be saved", Toast.LENGTH_SHORT).show() }
                                                }
                                                override fun onComplete() {
                                                    Timber.d("onComplete: ")
                                                }
                                            })
                                } ?: run {
                                    // Without a loaded post, no request is sent and no local
                                    // comment was added.
                                    Timber.d("activityModel is null! ...somehow")
                                }
                            }
                        })
                        .setBackButtonPressedAction(object : Callback {
                            override fun callback(data: Any?) {
                                if (activity != null) {
                                    (activity as BIActivity).hideKeyboardView()
                                }
                                commentContainer!!.visibility = View.VISIBLE
                            }
                        })
                (activity as BIActivity).showKeyboardView(fragment, CommentInputToolFragment.CommentMode.Add)
            }
        })


        listView?.addFooterView(footerView)

        // This simulates a footer tap, so it must come after commentContainer and its listener are
        // set up above.
        if (openCommentViewOnLoad) {
            startEditingComment()
        }

        fetchData(null)
    }

    /**
     * Requires swipeRefreshLayout to be set, which onViewCreated does. The doOnComplete and
     * doOnError hooks turn the spinner off before the observer callbacks run. onFinished runs for
     * each emitted response and again on completion.
     */
    fun fetchData(onFinished: Callback?) {
        swipeRefreshLayout!!.isRefreshing = true
        api?.getSingleActivity(activityId)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.doOnComplete { swipeRefreshLayout!!.isRefreshing = false }
                ?.doOnError { swipeRefreshLayout!!.isRefreshing = false }
                ?.subscribe(object: Observer<ActivityRes> {
                    override fun onSubscribe(d: Disposable) {
                        Timber.d("onSubscribe: ")
                    }

                    override fun onNext(activityRes: ActivityRes) {
                        // A response without an activity keeps the current model and list, but
                        // onFinished still runs.
                        if (activityRes.activity != null) {
                            activityModel = activityRes.activity
                            setupListData()
                            adapter!!.notifyDataSetChanged()
                        }
                        if (onFinished != null) {
                            onFinished.callback(null)
                        }
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }

                    override fun onComplete() {
                        Timber.d("onComplete: ")
                        if (onFinished != null) {
                            onFinished.callback(null)
                        }
                    }
                })
    }

    fun startEditingComment() {
        commentContainer!!.callOnClick()
    }

    /**
     * Builds the toolbar: a back button on the left and a post icon on the right, on a white and
     * primary-colour scheme titled "Activity". Kotlin allows this property and the
     * setupActionBar() function to share a name.
     */
    internal var setupActionBar: Callback =
            Callback { _ ->
                val postCallback =
                        Callback { _ ->
                            if (activity != null) {
                                showPostPicker()
                            }
                        }

                val backCallback =
                        Callback { _ ->
                            if (activity != null) {
                                (activity as BIActivity).hideKeyboardView()

                                // The delegate performs the navigation. The stack check below then
                                // decides whether the tab root must rebuild its own toolbar.
                                delegate?.requestViewBack()

                                // When the back stack holds one entry or none, the active tab
                                // fragment's toolbar is restored instead of this one.
                                if (activity!!.supportFragmentManager.backStackEntryCount <= 1) {
                                    (activity as BIActivity).activeTabFragment!!.setupActionBar()
                                }
                            }
                        }

                val leftTools = listOf(TBTool(TBOptions.ToolType.BackBtn, backCallback))
                val rightTools = listOf(TBTool(TBOptions.ToolType.PostIcon, postCallback))

                val tbOptions = TBOptions(leftTools, rightTools, R.color.white, R.color.colorPrimary, "Activity")
                delegate?.titleBarSetup(tbOptions)
            }

    /**
     * Skipped when no delegate is set, since the toolbar is applied through the delegate.
     */
    override fun setupActionBar() {
        if (delegate != null) {
            setupActionBar.callback(null)
        }
    }

    override fun onResume() {
        super.onResume()
        // Each time the fragment resumes, it shows the action bar and reapplies its toolbar, so
        // returning from another screen restores it.
        showActionBar(true, resources.getColor(R.color.colorPrimary))
        setupActionBar()
    }

    /**
     * Rebuilds all cells from activityModel. The detail cell is added even when the model is null.
     * For example, a post with 2 comments gives 3 cells, with the comments at positions 1 and 2.
     */
    internal fun setupListData() {
        activityDetails.clear()
        activityDetails.add(ActivityCellModel(ActivityCellModel.CellType.ActivityDetail, activityModel))

        if (activityModel != null && activityModel!!.comments != null) {
            for (commentModel in activityModel!!.comments!!) {
                activityDetails.add(ActivityCellModel(ActivityCellModel.CellType.Comment, commentModel))
            }
        }

        adapter?.notifyDataSetChanged()

        // Scrolls once to the position set by the add-comment flow, then clears it so later
        // rebuilds do not scroll.
        if (scrollToPosition != -1) {
            listView?.smoothScrollToPosition(scrollToPosition)
            scrollToPosition = -1
        }
    }

    fun setActivityModelId(id: String) {
        activityId = id
    }

    /**
     * Opens the input tool in Edit mode, filled with the comment's current text. Unlike adding,
     * this does not hide or restore the footer.
     */
    fun showEditCommentView(commentModel: ActivityCommentModel) {
        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
        val fragment = CommentInputToolFragment()
        fragment.setCommentTxt(commentModel.commentText)
                .setMode(CommentInputToolFragment.CommentMode.Edit)
                .setSaveAction(View.OnClickListener {
                    if (activity != null) {
                        (activity as BIActivity).hideKeyboardView()
                    }
                    // The new text is written into the comment object in this list before the
                    // request is sent. The list is redrawn only in onNext, and the object itself
                    // changes either way. getCommentTxt() must not be null here.
                    commentModel.commentText = fragment.getCommentTxt()!!
                    // Needs activityModel to be loaded, because activityModel!! throws otherwise.
                    api?.editComment(activityModel!!.id, commentModel.id, commentModel)
                            ?.subscribeOn(Schedulers.newThread())
                            ?.observeOn(AndroidSchedulers.mainThread())
                            ?.subscribe(object : Observer<CommentRes> {
                                override fun onSubscribe(d: Disposable) {
                                    Timber.d("onSubscribe: ")
                                }

                                override fun onNext(commentRes: CommentRes) {
                                    Timber.d("onNext: " + commentRes.toString())
                                    adapter!!.notifyDataSetChanged()
                                }

                                override fun onError(e: Throwable) {
                                    e.printStackTrace()
                                }

                                override fun onComplete() {
                                    Timber.d("onComplete: ")
                                }
                            })
                })
                .setCancelAction(View.OnClickListener {
                    if (activity != null) {
                        (activity as BIActivity).hideKeyboardView()
                    }
                })
                .setBackButtonPressedAction(object : Callback {
                    override fun callback(data: Any?) {
                        if (activity != null) {
                            (activity as BIActivity).hideKeyboardView()
                        }
                    }
                })

        (activity as BIActivity).showKeyboardView(fragment, CommentInputToolFragment.CommentMode.Edit)
    }

    /**
     * data must be an ActivityFeedItem. Every cell whose post id matches gets the new item.
     * activityModel itself is not replaced. The update is then passed on to any parent that is a
     * DataParentDelegate.
     */
    override fun updateChildItem(data: Any) {
        val feedItem = data as ActivityFeedItem
        for (i in 0 until activityDetails.size) {
            val cellModel = activityDetails[i]
            if (cellModel.asPost != null && cellModel.asPost!!.id == feedItem.id) {
                cellModel.data = feedItem
                activityDetails[i] = cellModel
            }
        }

        adapter?.notifyDataSetChanged()

        if(parentFragmentDelegate is DataParentDelegate) {
            (parentFragmentDelegate as DataParentDelegate).updateChildItem(data)
        }
    }

    /**
     * Pops this fragment off the back stack, then asks the parent to rebuild its own action bar.
     */
    override fun onBackPressed() {
        activity?.supportFragmentManager?.popBackStack()
        parentFragmentDelegate?.setupActionBar()
    }
}
