/*
 * Shows a confirmation screen after a recognition post is submitted. The post is displayed as a
 * single list cell, with a message banner above it. The caller must configure the post id, back
 * label, back callback and optional message through the setters before the fragment resumes,
 * because `onResume` reads them. Each resume rebuilds the title bar and reloads the post.
 * `onPause` cancels any request still in flight.
 */
package com.fenlavo.brandintegrity.fragments.recognition

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import butterknife.ButterKnife
import com.brandintegrity.R
import com.fenlavo.brandintegrity.activities.BIActivity
import com.fenlavo.brandintegrity.adapters.ReviewRecognitionAdapter
import com.fenlavo.brandintegrity.comms.BIAppState
import com.fenlavo.brandintegrity.fragments.base.BIBaseFragment
import com.fenlavo.brandintegrity.models.RecognitionCellModel
import com.fenlavo.brandintegrity.models.response.PostRecognitionRes
import com.fenlavo.brandintegrity.models.toolbar.TBOptions
import com.fenlavo.brandintegrity.models.toolbar.TBTool
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.delegates.OnBackPressedListener
import com.fenlavo.emoba.widgets.controls.EMTextView
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Arrays
import timber.log.Timber

class PostRecognitionDoneFragment : BIBaseFragment(), OnBackPressedListener {

    /**
     * Backing list handed to the adapter; `onNext` clears and refills this same instance with one
     * Post cell, so it must never be reassigned.
     */
    private val activityDetails = ArrayList<RecognitionCellModel>()
    /**
     * Null until `onViewCreated`; `onNext` dereferences it with !!, relying on the view being
     * created before the fetch result arrives.
     */
    private var adapter: ReviewRecognitionAdapter? = null
    /**
     * Passed to `getPost` unchanged, so it stays null if `setPostId` was never called.
     */
    private var postId: String? = null
    private var toastMessage: String? = null
    private var backText: String? = null
    private var backActionCallback: Callback? = null
    /**
     * Filled in by `onSubscribe` so `onPause` can cancel the request; each fetch overwrites it.
     */
    private var postDisposable: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_activity_detail, container, false)
        ButterKnife.bind(this, rootView)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as BIActivity).hideBottomToolbar()
        // The adapter wraps `activityDetails` itself, which is why `notifyDataSetChanged` after
        // mutating the list is enough to refresh the rows.
        adapter = ReviewRecognitionAdapter(activity!!, this, activityDetails)
        val listView = this@PostRecognitionDoneFragment.view!!.findViewById<ListView>(com.fenlavo.brandintegrityandroid.R.id.listView)
        listView?.let {
            it.adapter = adapter
        }
        // Pull-to-refresh is switched off, so the post is reloaded only by `fetchPostData` on
        // resume.
        val swipeRefreshLayout = this@PostRecognitionDoneFragment.view!!.findViewById<SwipeRefreshLayout>(com.fenlavo.brandintegrityandroid.R.id.swipeRefreshLayout)
        swipeRefreshLayout?.let {
            it.isEnabled = false
        }
    }

    /**
     * Builds the title bar. The left back button only forwards to `backActionCallback`. The right
     * post icon forwards to it and then calls `showPostPicker`, but only while the fragment is
     * still attached to an activity.
     */
    internal var setupActionBar: Callback = object : Callback {
        override fun callback(response: Any?) {
            val backAction: Callback = object : Callback {
                override fun callback(response: Any?) {
                    if (activity != null) {
                        if (this@PostRecognitionDoneFragment.backActionCallback != null) {
                            this@PostRecognitionDoneFragment.backActionCallback!!.callback(null)
                        }
                        showPostPicker()
                    }
                }
            }

            val backButtonCallback: Callback = object : Callback {
                override fun callback(response: Any?) {
                    if (this@PostRecognitionDoneFragment.backActionCallback != null) {
                        this@PostRecognitionDoneFragment.backActionCallback!!.callback(null)
                    }
                }
            }

            val backButton = TBTool(TBOptions.ToolType.BackBtn, backText, -1, backButtonCallback)
            val leftSide = ArrayList(Arrays.asList(backButton))
            val rightSide = ArrayList(Arrays.asList(TBTool(TBOptions.ToolType.PostIcon, backAction)))
            // The title is fixed text, while the back button label comes from `backText`, which
            // may be null.
            val options = TBOptions(leftSide, rightSide, R.color.white, R.color.colorPrimary, "Thank You")
            delegate?.titleBarSetup(options)
        }

    }

    /**
     * Skipped when `delegate` is null, because the title bar is applied through
     * `delegate.titleBarSetup`.
     */
    override fun setupActionBar() {
        if (delegate != null) {
            setupActionBar.callback(null)
        }
    }

    override fun onResume() {
        super.onResume()
        // The title bar is set up before fetching, and the fetch repeats on every resume, so
        // returning to this screen replaces the cell and the banner text.
        showActionBar(true, resources.getColor(R.color.colorPrimary))
        setupActionBar()
        fetchPostData()
    }

    override fun onPause() {
        // Once disposed, the `doOnComplete` and `doOnError` hooks no longer fire, so the indicator
        // has to be hidden here or it would stay visible.
        postDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
                (activity as? BIActivity)?.hideActivityIndicator()
            }
        }
        super.onPause()
    }

    internal fun fetchPostData() {
        Timber.d("fetchPostData")
        // If `api` is null the whole chain is skipped and no indicator appears. Otherwise the
        // request runs on a new thread and all callbacks arrive on the main thread.
        api?.getPost(postId)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.doOnSubscribe { (activity as BIActivity).showActivityIndicator() }
                ?.doOnComplete { (activity as BIActivity).hideActivityIndicator() }
                ?.doOnError { (activity as BIActivity).hideActivityIndicator() }
                ?.subscribe(object : Observer<PostRecognitionRes> {
                    override fun onSubscribe(value: Disposable) {
                        postDisposable = value
                    }
                    // The error is only logged and shown in the banner; the list keeps whatever it
                    // held before.
                    override fun onError(error: Throwable) {
                        Timber.e(error, "fetchPostData failed")
                        showToast("Unable to load the post.")
                    }

                    override fun onComplete() {}
                    // Replaces the list with exactly one Post cell, then picks the banner text.
                    override fun onNext(res: PostRecognitionRes) {
                        activityDetails.clear()
                        activityDetails.add(RecognitionCellModel(RecognitionCellModel.CellType.Post, res.post))
                        adapter!!.notifyDataSetChanged()

                        val formId = res.post.formId
                        val soId = BIAppState.getInstance().formSettings.getSOSettings()?.id
                        val recognitionTo = res.post.getRecipientString()
                        val reviewedBy = res.post.getReviewersString()

                        // When the post's `formId` equals the shout-out settings id, the short
                        // shout-out text is used. For example, a matching form id with recipient
                        // text Ana yields the shout-out sentence; any other id, or a null settings
                        // id against a non-null `formId`, yields the review text naming the
                        // reviewers.
                        var message: String? = if (formId == soId) {
                            "Your shout out for $recognitionTo was submitted successfully."
                        } else {
                            "Your recognition for $recognitionTo was submitted successfully and sent to $reviewedBy for review."
                        }

                        // A non-empty message from `setToastMessage` replaces the computed text
                        // entirely; an empty string is treated like null.
                        if (toastMessage != null && toastMessage != "") {
                            message = toastMessage
                        }
                        showToast(message)
                    }
                })
    }

    /**
     * On the first call, inflates the banner layout into position 0 of `containerView`; later
     * calls find the existing text view and only change its text. Does nothing once the view is
     * gone.
     */
    internal fun showToast(msg: String?) {
        val rootView = this.view
        if (rootView != null) {
            var toastTxt = rootView.findViewById<EMTextView>(R.id.txtToastMsg)
            if (toastTxt == null) {
                val containerView = this@PostRecognitionDoneFragment.view!!.findViewById<LinearLayout>(com.fenlavo.brandintegrityandroid.R.id.containerView)
                containerView?.let {
                    val toastMsg = activity!!.layoutInflater.inflate(R.layout.widget_toast_msg, null)
                    val index = 0
                    it.addView(toastMsg, index)
                }
                // Looked up again because the inflated banner is now part of the view tree.
                toastTxt = rootView.findViewById(R.id.txtToastMsg)
            }
            toastTxt.text = msg
        }
    }

    fun setPostId(postId: String) {
        this.postId = postId
    }

    fun setToastMessage(toastMessage: String) {
        this.toastMessage = toastMessage
    }

    fun setBackText(backText: String) {
        this.backText = backText
    }

    fun setBackAction(backAction: Callback) {
        this.backActionCallback = backAction
    }

    /**
     * Pops this screen off the back stack, then asks the active tab fragment to rebuild its own
     * title bar, since this fragment had replaced it.
     */
    override fun onBackPressed() {
        activity?.supportFragmentManager?.let {
            it.popBackStack()
        }
        (activity as BIActivity).activeTabFragment?.setupActionBar()
    }
}
