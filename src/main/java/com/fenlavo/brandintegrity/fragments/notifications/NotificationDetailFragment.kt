/*
 * Shows one recognition post for review, looked up by the id passed to setRelatedItemId.
 * onViewCreated wires a ReviewRecognitionAdapter to a ListView and a help message with a tappable
 * link, then popListView fetches the post on a new thread and, on the main thread, rebuilds the
 * shared items list: one post cell followed by one reviewer-action cell per recipient. The action
 * bar carries a back button whose callback asks the delegate to go back and may hand the bar to
 * the active tab fragment. The id must be set before the view is created, because popListView does
 * nothing while it is null. Subscriptions go into disposables and are cleared in onDestroyView.
 */
package com.fenlavo.brandintegrity.fragments.notifications

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import butterknife.ButterKnife

import com.brandintegrity.R
import com.fenlavo.brandintegrity.activities.BIActivity
import com.fenlavo.brandintegrity.adapters.ReviewRecognitionAdapter
import com.fenlavo.brandintegrity.fragments.base.BIBaseFragment
import com.fenlavo.brandintegrity.fragments.base.DataParentDelegate
import com.fenlavo.brandintegrity.models.PeerRecognitionPost
import com.fenlavo.brandintegrity.models.PostRecipientModel
import com.fenlavo.brandintegrity.models.RecognitionCellModel
import com.fenlavo.brandintegrity.models.ReviewerActionModel
import com.fenlavo.brandintegrity.models.response.PostRecognitionRes
import com.fenlavo.brandintegrity.models.toolbar.TBOptions
import com.fenlavo.brandintegrity.models.toolbar.TBTool
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.utils.EMIntentUtils
import com.fenlavo.emoba.widgets.controls.EMTextView

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

import timber.log.Timber

class NotificationDetailFragment : BIBaseFragment(), DataParentDelegate {

    /**
     * The adapter holds this same list, so onNext can clear and refill it in place and only needs
     * notifyDataSetChanged afterwards.
     */
    private val items = mutableListOf<RecognitionCellModel>()
    private var adapter: ReviewRecognitionAdapter? = null

    private var relatedItemId: String? = null
    /**
     * Replaced by each fetched response; given to the adapter once, in onViewCreated.
     */
    private var post: PeerRecognitionPost? = null
    private val disposables = CompositeDisposable()

    companion object {
        var MUST_DETACH_FROM_BACKSTACK = false
    }

    /**
     * Also run after a post is deleted. With one or no back-stack entries left, the active tab
     * fragment sets up its own bar so this fragment's bar does not stay visible.
     */
    internal val backAction: Callback = object : Callback {
        override fun callback(o: Any?) {
            getDelegate()?.requestViewBack()

            if (activity!!.supportFragmentManager!!.backStackEntryCount <= 1) {
                val activeFragment = (activity as BIActivity).getActiveTabFragment()
                activeFragment?.setupActionBar()
            }
        }
    }

    internal var setupActionBar: Callback = object : Callback {
        override fun callback(o: Any?) {
            // Left side holds only the back button; the empty list leaves the right side with no
            // tools.
            val tools = ArrayList(listOf<TBTool>(TBTool(TBOptions.ToolType.BackBtn, backAction)))
            val options = TBOptions(tools, ArrayList(), R.color.white, R.color.colorPrimary, "Review Recognition")

            getDelegate()?.titleBarSetup(options)
        }
    }

    override fun updateChildItem(item: Any) {

    }

    /**
     * Styles three separate pieces (gray intro, primary-colored link, gray period) and joins them,
     * so each span covers only its own piece. The link opens the help desk URL, but only if the
     * TextView has a LinkMovementMethod, as set in onViewCreated. This needs an attached context
     * because of context!!.
     */
    private fun getPermanentToastMessage(): Spannable
    {
        var intro = SpannableString("Please review the post below. Tap Publish and complete the form to have the post added to the Activity Feed. For more information on reviewing posts, ")
        var helpLink = SpannableString("tap here")
        var period = SpannableString(".")
        intro.setSpan(ForegroundColorSpan(context!!.resources.getColor(R.color.text_color_med_gray)), 0, intro.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        helpLink.setSpan(ForegroundColorSpan(context!!.resources.getColor(R.color.colorPrimary)), 0, helpLink.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        helpLink.setSpan(object: ClickableSpan() {
            override fun onClick(view: View) {
                EMIntentUtils.showURL(context, resources.getString(R.string.help_desk_url))
            }
        }, 0, helpLink.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        period.setSpan(ForegroundColorSpan(context!!.resources.getColor(R.color.text_color_med_gray)), 0, period.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        return SpannableStringBuilder().append(intro).append(helpLink).append(period)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_notification_detail, container, false)

        ButterKnife.bind(this, rootView)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // activity!! means this runs only while the fragment is attached; the adapter receives the
        // items list itself, not a copy.
        adapter = ReviewRecognitionAdapter(activity!!, this, items)
        adapter?.setMode(ReviewRecognitionAdapter.ReviewMode.Review)

        adapter?.post = post
        // After a delete, leaves the same way the back button does. If the active tab fragment is
        // a NotificationsFragment, it shows the success toast on that fragment's container.
        adapter?.setDeleteCompleteAction(object: Callback {
            override fun callback(o: Any?) {
                backAction.callback(null)

                var baseActivity = (activity as BIActivity).getActiveTabFragment()
                var activity = baseActivity as? NotificationsFragment

                if (activity != null) {
                    activity.showToast(activity.containerView!!, "Post has been successfully removed.")
                }
            }
        })

        requireView().findViewById<ListView>(com.fenlavo.brandintegrityandroid.R.id.listView)?.setAdapter(adapter)

        requireView().findViewById<EMTextView>(com.fenlavo.brandintegrityandroid.R.id.txtMessage)?.setText(getPermanentToastMessage())
        // Without LinkMovementMethod, the ClickableSpan in the message would never receive taps.
        requireView().findViewById<EMTextView>(com.fenlavo.brandintegrityandroid.R.id.txtMessage)?.setMovementMethod(LinkMovementMethod.getInstance())

        popListView()
    }

    private fun popListView() {
        // Needs both an id and an attached activity. The indicator is shown on subscribe and
        // hidden on complete, error or dispose, so it never stays on after the request ends.
        if (relatedItemId != null && activity != null) {
            Log.d(TAG, "popListView: $relatedItemId")

            api?.getPost(relatedItemId)?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.doOnSubscribe { if (activity != null) (activity as BIActivity).showActivityIndicator() }
                ?.doOnComplete { if (activity != null) (activity as BIActivity).hideActivityIndicator() }
                ?.doOnError { if (activity != null) (activity as BIActivity).hideActivityIndicator() }
                ?.doOnDispose { if (activity != null) (activity as BIActivity).hideActivityIndicator() }
                ?.subscribe(object : Observer<PostRecognitionRes> {
                    override fun onSubscribe(d: Disposable) {
                        Timber.d("onSubscribe: ")
                        // Registering the subscription lets onDestroyView cancel an in-flight
                        // request. Through doOnDispose, that also hides the indicator.
                        disposables.add(d)
                    }

                    // Example: a post with two recipients gives items = [Post, ReviewerAction,
                    // ReviewerAction], three rows. The post cell is added even when posts.post is
                    // null, and the loop is then skipped.
                    override fun onNext(posts: PostRecognitionRes) {
                        post = posts.post

                        items.clear()
                        items.add(RecognitionCellModel(RecognitionCellModel.CellType.Post, posts.post))

                        if (posts.post != null) {
                            for (reviewerActionModel in posts.post!!.recipients) {
                                // Each recipient's raw status goes through PostReviewStatus.get.
                                // If get returns null for a status, the !! throws inside onNext.
                                var reviewModel = ReviewerActionModel(reviewerActionModel.postRecipient, reviewerActionModel.reviewer, PostRecipientModel.PostReviewStatus.get(reviewerActionModel.status)!!, posts.post!!)
                                items.add(RecognitionCellModel(RecognitionCellModel.CellType.ReviewerAction, reviewModel))
                            }
                        }
                        adapter?.notifyDataSetChanged()
                    }

                    // Errors are only logged; items and the list keep whatever they showed before.
                    override fun onError(t: Throwable) {
                        t.printStackTrace()
                        Timber.d("onError: ")
                    }

                    override fun onComplete() {
                        Timber.d("onComplete: ")
                    }
                })
        }
    }

    override fun onDestroyView() {
        // clear(), unlike dispose(), leaves the composite usable, so a recreated view's
        // onViewCreated can add new subscriptions.
        disposables.clear()
        super.onDestroyView()
    }

    override fun setupActionBar() {
        if (getDelegate() != null) {
            setupActionBar.callback(null)
        }
    }

    override fun onResume() {
        super.onResume()
        setupActionBar()

        // updatePending comes from the base fragment; when it is set, resuming fetches the post
        // again and rebuilds the list.
        if (updatePending) {
            popListView()
        }
    }

    /**
     * Must be called before onViewCreated runs, because that is where the first fetch starts.
     */
    public fun setRelatedItemId(relatedId: String) {
        relatedItemId = relatedId
    }
}
