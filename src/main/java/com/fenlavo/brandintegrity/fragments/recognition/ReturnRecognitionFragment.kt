/*
 * Shows a peer recognition post so a reviewer can send it back to its author with comments. The
 * post comes either from a model set before the view is built or from getSingleActivity using
 * postId, and populateSimplePostView renders it into postContainer while the comment hint names
 * the author. Edits to the comments field go through changeValidationDetection, which stores
 * returnBtnEnabled and rebuilds the title bar so the Return button follows it. Return sends a
 * ReturnPostRecognitionReq built from the model and the comments; on success
 * PostRecognitionDoneFragment opens, and its back action sets static detach flags and pops the
 * whole back stack. setModel or setPostId must be called before the view is created to have any
 * effect there.
 */
package com.fenlavo.brandintegrity.fragments.recognition

import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.text.InputFilter
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import butterknife.ButterKnife

import cn.lankton.flowlayout.FlowLayout

import com.brandintegrity.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.fenlavo.brandintegrity.activities.BIActivity
import com.fenlavo.brandintegrity.comms.BIAppState
import com.fenlavo.brandintegrity.comms.BIDateUtils
import com.fenlavo.brandintegrity.delegates.DispatchTouchEvent
import com.fenlavo.brandintegrity.fragments.base.BIBaseFragment
import com.fenlavo.brandintegrity.fragments.base.DataParentDelegate
import com.fenlavo.brandintegrity.fragments.notifications.NotificationDetailFragment
import com.fenlavo.brandintegrity.models.ActivityFeedItem
import com.fenlavo.brandintegrity.models.ActivityUserModel
import com.fenlavo.brandintegrity.models.BottomToolbarOptions
import com.fenlavo.brandintegrity.models.Category
import com.fenlavo.brandintegrity.models.PeerRecognitionPost
import com.fenlavo.brandintegrity.models.request.ReturnPostRecognitionReq
import com.fenlavo.brandintegrity.models.response.ActivityRes
import com.fenlavo.brandintegrity.models.toolbar.TBOptions
import com.fenlavo.brandintegrity.models.toolbar.TBTool
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.delegates.OnBackPressedListener
import com.fenlavo.emoba.utils.EMDateUtils
import com.fenlavo.emoba.widgets.controls.EMEditText
import com.fenlavo.emoba.widgets.controls.EMTextView
import com.fenlavo.emoba.widgets.modals.EMDialog
import com.google.gson.Gson
import com.google.gson.JsonObject

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

/**
 * Implements OnBackPressedListener to hide the bottom toolbar on back, and DataParentDelegate so a
 * parent can push a new post id through updateChildItem.
 */
class ReturnRecognitionFragment : BIBaseFragment(), OnBackPressedListener, DataParentDelegate {
    /**
     * The flag lives in the companion object, so one value is shared by every instance; the done
     * screen's back action sets it together with NotificationDetailFragment's flag.
     */
    companion object {
        // When set, the fragment removes itself on its next view creation instead of showing
        var MUST_DETACH_FROM_BACKSTACK = false
    }

    /**
     * Post being reviewed; null until setModel runs or a fetch delivers it, and while it is null
     * the Return action sends nothing.
     */
    @JvmField
    internal var model:ActivityFeedItem? = null
    var post:PeerRecognitionPost? = null
    /**
     * Id handed to getSingleActivity; it is only read when no model exists at view creation, or
     * after updateChildItem replaces it.
     */
    private var postId:String? = null
    /**
     * Captured in onSubscribe so onDestroyView can cancel an in-flight load, which also fires
     * doOnDispose to hide the activity indicator.
     */
    private var fetchDisposable: Disposable? = null

    /**
     * Starts false so Return is disabled until validation reports valid comments; it is read each
     * time the title bar is rebuilt.
     */
    @JvmField
    internal var returnBtnEnabled = false

    /**
     * Asks the delegate to go back; when at most one back stack entry remains, the active tab
     * fragment rebuilds its own action bar so the tab's title bar is restored.
     */
    internal val cancelAction: Callback = object : Callback {
        override fun callback(o: Any?) {
            delegate?.requestViewBack()
            if (activity!!.supportFragmentManager.backStackEntryCount <= 1) {
                (activity as BIActivity).activeTabFragment?.setupActionBar()
            }
        }
    }

    /**
     * Rebuilds the whole title bar on each call, creating a fresh submitAction that reads the
     * current model and comments when tapped.
     */
    internal var setupActionBar: Callback = object : Callback {
        override fun callback(o: Any?) {
            val submitAction:Callback = object:Callback {
                override fun callback(o: Any?) {
                    // Category ids are copied from the model so the request carries the post's
                    // existing categories unchanged.
                    val categoryIds = arrayListOf<String>()

                    if (model!=null) {
                        val commentsTxt = view!!.findViewById<EMEditText>(com.fenlavo.brandintegrityandroid.R.id.txtComments)
                        val commentsStr = commentsTxt?.`val`()

                        for (category:Category in model!!.categories) {
                            categoryIds.add(category.id)
                        }

                        // Every !! here is a precondition: a null summary, description, date,
                        // imageUrl or comment text throws before any request is made.
                        val req = ReturnPostRecognitionReq(
                                model!!.id,
                                model!!.summary!!,
                                model!!.description!!,
                                model!!.date!!,
                                model!!.imageUrl!!,
                                categoryIds,
                                commentsStr!!
                        )

                        // If api is null nothing is sent; the call runs on a new thread, results
                        // arrive on the main thread, and the indicator is hidden on completion or
                        // error.
                        api?.returnRecognition(req)
                                ?.subscribeOn(Schedulers.newThread())
                                ?.observeOn(AndroidSchedulers.mainThread())
                                ?.doOnSubscribe({
                                    (activity as BIActivity).showActivityIndicator()
                                })
                                ?.doOnComplete({
                                    (activity as BIActivity).hideActivityIndicator()
                                })
                                ?.doOnError({
                                    (activity as BIActivity).hideActivityIndicator()
                                })
                                ?.subscribe(object : Observer<JsonObject> {
                                    override fun onSubscribe(d: Disposable) {
                                        Timber.d("onSubscribe: ")
                                    }

                                    // Success replaces this screen with the done fragment, passing
                                    // the post id, the confirmation message and the back label.
                                    override fun onNext(value: JsonObject) {
                                        Timber.d("returnRecognition->onNext: " + Gson().toJson(value))

                                        val fragment = PostRecognitionDoneFragment()
                                        fragment.setPostId(model!!.id)
                                        fragment.setToastMessage("The post was returned to the author. They will receive a notification along with the feedback you provided. Once they resubmit the post, you will have another opportunity to review.")
                                        fragment.setBackText("Notifications")
                                        // The back action raises both detach flags before popping
                                        // everything, so fragments recreated during the pop remove
                                        // themselves instead of showing again.
                                        fragment.setBackAction ( object:Callback {
                                            override fun callback(o: Any?) {
                                                ReturnRecognitionFragment.MUST_DETACH_FROM_BACKSTACK = true
                                                NotificationDetailFragment.MUST_DETACH_FROM_BACKSTACK = true

                                                (delegate as BIActivity).supportFragmentManager.addOnBackStackChangedListener(object:FragmentManager.OnBackStackChangedListener {
                                                    override fun onBackStackChanged() {
                                                        val fm = (delegate as BIActivity).supportFragmentManager
                                                        (delegate as BIActivity).activeTabFragment?.setupActionBar()

                                                        if (fm.backStackEntryCount == 0) {
                                                            fm.removeOnBackStackChangedListener(this)
                                                        }
                                                    }
                                                })

                                                (delegate as BIActivity).supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                                            }
                                        })
                                        (activity as BIBaseFragment.FragmentDelegate).requestFragmentChange(fragment, true)
                                    }

                                    // The indicator is already hidden by doOnError, so this only
                                    // logs and shows the warning dialog.
                                    override fun onError(e: Throwable) {
                                        e.printStackTrace()
                                        EMDialog.EMDialogBuilder(activity, EMDialog.ModalType.Warning)
                                                .setTitle("Error!")
                                                .setOkBtnText("Ok")
                                                .setMsg("An error occurred processing your request. Please try again later. If this issue persists please contact support at _.")
                                                .build().show()
                                    }

                                    override fun onComplete() {
                                        Timber.d("onComplete: ")
                                    }
                                })
                    }
                }
            }

            // Left side holds Cancel, right side holds Return drawn with primaryDisabledColor and
            // enabled according to returnBtnEnabled, so the button's state always matches the last
            // validation result.
            val options = TBOptions(arrayListOf<TBTool>(TBTool(TBOptions.ToolType.TextBtn, "Cancel", cancelAction)),
                    arrayListOf<TBTool>(TBTool(TBOptions.ToolType.TextBtn, "Return", -1, BIAppState.primaryDisabledColor, submitAction, returnBtnEnabled)),
                    R.color.white, R.color.colorPrimary, "Return Recognition")
            // Without a delegate no title bar is installed.
            delegate?.titleBarSetup(options)
        }
    }

    /**
     * A raised flag is cleared first so only one creation consumes it; the fragment then removes
     * itself and returns no view, and onViewCreated is not called.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (ReturnRecognitionFragment.MUST_DETACH_FROM_BACKSTACK) {
            // flagged to leave the back stack: remove this fragment instead of inflating it
            ReturnRecognitionFragment.MUST_DETACH_FROM_BACKSTACK = false
            activity?.let {
                val fragmentManager = it.supportFragmentManager
                fragmentManager?.beginTransaction()?.remove(this)?.commit()
            }
            return null
        } else {
            // ButterKnife binds against the freshly inflated view, so bound fields are only valid
            // while that view exists.
            val view = inflater.inflate(R.layout.fragment_return_recognition, container, false)
            ButterKnife.bind(this, view)
            return view
        }
    }

    /**
     * Renders the post, configures the comments field, and hooks validation to the Return button.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A model set through setModel is shown at once; otherwise it is loaded from postId.
        if (model!=null) {
            populateSimplePostView(model, view.findViewById<FrameLayout>(com.fenlavo.brandintegrityandroid.R.id.postContainer))
        } else {
            fetchPost()
        }

        (activity as BIActivity).showBottomToolbar(BottomToolbarOptions(1, 1))

        // How many characters can be entered in the text input field
        val maxLength = if (BIAppState.getInstance().formSettings != null && BIAppState.getInstance().formSettings!!.getPRSettings() != null) BIAppState.getInstance().formSettings!!.getPRSettings()?.description?.maximum!! else 1000

        // set hint dynamically
        val recipientName:String = if (model!=null) ActivityUserModel.getUserForActivityUserType(model!!.activityUsers, ActivityUserModel.ActivityUserType.Author)!!.displayName ?: "" else ""
        // The hint is filled from the enter_comments_for string with the author's display name, or
        // with an empty name when the model is absent.
        view!!.findViewById<EMEditText>(com.fenlavo.brandintegrityandroid.R.id.txtComments)?.let {it.setHint(String.format(getString(R.string.enter_comments_for), recipientName)) }
        // The length filter hard-caps input at maxLength, for example 1000 when no PR form
        // settings exist; the focus listener and text watcher below receive the same limit.
        view!!.findViewById<EMEditText>(com.fenlavo.brandintegrityandroid.R.id.txtComments)?.let { it.setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))) }
        view!!.findViewById<EMEditText>(com.fenlavo.brandintegrityandroid.R.id.txtComments)?.let { it.onFocusChangeListener = getFocusListenerForInput(view!!.findViewById<EMEditText>(com.fenlavo.brandintegrityandroid.R.id.txtComments), maxLength) }
        view!!.findViewById<EMEditText>(com.fenlavo.brandintegrityandroid.R.id.txtComments)?.let { it.addTextChangedListener(getTextWatcherForInput(maxLength, null)) }

        // validation stuff
        BIBaseFragment.changeValidationDetection(arrayListOf(view!!.findViewById<EMEditText>(com.fenlavo.brandintegrityandroid.R.id.txtComments)), object: Callback {
            // The callback value must be a Boolean; storing it and rebuilding the bar turns Return
            // on or off as the comments become valid or invalid.
            override fun callback(o: Any?) {
                returnBtnEnabled = o as Boolean
                setupActionBar()
            }
        })

        setDispatchTouchEvent(object: DispatchTouchEvent {
            override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
                return false
            }
        })
    }

    /**
     * Receives the id of the post to show and reloads it.
     */
    override fun updateChildItem(item:Any) {
        // item must be a String or the cast throws; the post is reloaded and the parent is marked
        // as having an update pending, which fails if parentFragmentDelegate is null.
        postId = item as String
        fetchPost()
        parentFragmentDelegate!!.updatePending = true
    }

    /**
     * Loads the post for postId; the safe cast in doOnDispose tolerates a null or different
     * activity when disposal happens during teardown.
     */
    private fun fetchPost() {
        api?.getSingleActivity(postId)?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.doOnSubscribe({
                    (activity as BIActivity).showActivityIndicator()
                })
                ?.doOnComplete({
                    (activity as BIActivity).hideActivityIndicator()
                })
                ?.doOnError({
                    (activity as BIActivity).hideActivityIndicator()
                })
                ?.doOnDispose({
                    (activity as? BIActivity)?.hideActivityIndicator()
                })
                ?.subscribe(object:Observer<ActivityRes> {
                    override fun onNext(value: ActivityRes) {
                        // The fetched post replaces model, the card is re-rendered, and the hint
                        // is refreshed with the author's name; disposal in onDestroyView stops
                        // this from running after the view is gone.
                        model = value.activity
                        populateSimplePostView(model, view!!.findViewById<FrameLayout>(com.fenlavo.brandintegrityandroid.R.id.postContainer))

                        // set hint dynamically
                        val recipientName: String = if (model != null) ActivityUserModel.getUserForActivityUserType(model!!.activityUsers, ActivityUserModel.ActivityUserType.Author)!!.displayName ?: "" else ""
                        view!!.findViewById<EMEditText>(com.fenlavo.brandintegrityandroid.R.id.txtComments)!!.setHint(String.format(getString(R.string.enter_comments_for), recipientName))
                    }

                    override fun onSubscribe(d: Disposable) {
                        fetchDisposable = d
                        Timber.d("onSubscribe: ")
                    }

                    // On failure the bottom toolbar is hidden, this screen is popped off the back
                    // stack, and a warning dialog is shown.
                    override fun onError(e: Throwable) {
                        e.printStackTrace()

                        Timber.d("onError: ")
                        (activity as BIActivity).hideBottomToolbar()
                        activity?.let {
                            val fm = it.supportFragmentManager
                            fm?.popBackStack()
                        }

                        EMDialog.EMDialogBuilder(activity, EMDialog.ModalType.Warning)
                                .setTitle("Error!")
                                .setOkBtnText("Ok")
                                .setMsg("An error occurred processing your request. Please try again later. If this issue persists please contact support at _.")
                                .build().show()
                    }

                    override fun onComplete() {
                        Timber.d("onComplete: ")
                    }

                })
    }

    /**
     * Inflates a fresh summary card without a parent and fills it; model must be non-null because
     * the first Glide call dereferences it with !!.
     */
    private fun populateSimplePostView(model:ActivityFeedItem?, parentLayout:FrameLayout?) {
        // set up views
        val simplePost = activity!!.layoutInflater.inflate(R.layout.item_simple_post, null)
        val postIcon = simplePost.findViewById<View>(R.id.ivPostIcon) as ImageView
        val bodyPhoto = simplePost.findViewById<View>(R.id.ivBodyPhoto) as ImageView
        val postTitle = simplePost.findViewById<View>(R.id.txtPostTitle) as EMTextView
        val postRecognition = simplePost.findViewById<View>(R.id.txtPostRecognition) as EMTextView
        val postDate = simplePost.findViewById<View>(R.id.txtPostDate) as EMTextView
        val postBody = simplePost.findViewById<View>(R.id.txtPostBody) as EMTextView
        val layout = simplePost.findViewById<View>(R.id.containerCategories) as FlowLayout
        val containerBody = simplePost.findViewById<View>(R.id.containerBody) as RelativeLayout
        val btnEditPostContainer = simplePost.findViewById<View>(R.id.btnEditPostContainer) as RelativeLayout

        // The icon is center-cropped with a placeholder and cached on disk in all forms.
        Glide.with(context)
                .load(model!!.imageUrl)
                .centerCrop()
                .placeholder(R.drawable.placeholder_post)
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(postIcon)

        // The body photo loads only when a full-size URL exists and is not empty; otherwise the
        // image view is left unset.
        if (model.media!=null && model.media!!.imageUrlFullSize!=null && model.media!!.imageUrlFullSize != "") {
            Glide.with(context)
                    .load(model.media!!.imageUrlFullSize)
                    .fitCenter()
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(bodyPhoto)
        }

        postTitle.setText(model.summary)

        val author = ActivityUserModel.getUserForActivityUserType(model.activityUsers, ActivityUserModel.ActivityUserType.Author)
        // The recognition line is a spannable built from PR form settings, the recipients and the
        // author; when the settings are absent the text is set to null.
        postRecognition.setText(BIAppState.getInstance().formSettings?.getPRSettings()
                ?.getFormPostSpannable(context!!, true, ActivityUserModel.getRecipients(model.activityUsers), author))
        // LinkMovementMethod makes clickable spans in that text respond to taps.
        postRecognition.movementMethod = LinkMovementMethod.getInstance()

        postDate.setText(EMDateUtils.formattedStringFromDate(model.formattedDate, BIDateUtils.cellDisplayDateFormat))
        postBody.setText(model.description)

        // set up dynamic categories content
        for (category in model.categories) {
            // One tag view is inflated per category and appended to the flow layout, which wraps
            // tags onto new lines.
            val categoryView = activity!!.layoutInflater.inflate(R.layout.item_category_tag, null, false)
            val categoryTag = categoryView.findViewById<View>(R.id.txtCategoryTag) as EMTextView
            categoryTag.text = category.name

            layout.addView(categoryView)
        }

        // Clearing the container first means a later fetch replaces the card instead of stacking a
        // second one.
        parentLayout!!.removeAllViews()
        parentLayout.addView(simplePost)

        // btnView belongs to the fragment's layout, not the card, so each render replaces its
        // listener; the toggle keys off the current label, and any label other than View or Hide
        // does nothing.
        view!!.findViewById<EMTextView>(com.fenlavo.brandintegrityandroid.R.id.btnView)!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                when {
                    // Showing reveals the body and the edit-post container together, and relabels
                    // the button Hide.
                    view!!.findViewById<EMTextView>(com.fenlavo.brandintegrityandroid.R.id.btnView)!!.text == "View" -> {
                        view!!.findViewById<EMTextView>(com.fenlavo.brandintegrityandroid.R.id.btnView)!!.text = "Hide"
                        containerBody.visibility = View.VISIBLE
                        btnEditPostContainer.visibility = View.VISIBLE
                    }
                    view!!.findViewById<EMTextView>(com.fenlavo.brandintegrityandroid.R.id.btnView)!!.text == "Hide" -> {
                        view!!.findViewById<EMTextView>(com.fenlavo.brandintegrityandroid.R.id.btnView)!!.text = "View"
                        containerBody.visibility = View.GONE
                        btnEditPostContainer.visibility = View.GONE
                    }
                }
            }

        })
    }

    /**
     * Runs the title bar setup only once a delegate is attached, so calls made before attachment
     * are ignored.
     */
    override fun setupActionBar() {
        if (delegate != null) {
            setupActionBar.callback(null)
        }
    }

    /**
     * The title bar is rebuilt on every resume so returning to this screen re-applies its Cancel
     * and Return tools.
     */
    override fun onResume() {
        super.onResume()
        setupActionBar()
    }

    /**
     * Disposes only the post load; the reference is cleared so a later view does not reuse the old
     * subscription.
     */
    override fun onDestroyView() {
        fetchDisposable?.dispose()
        fetchDisposable = null
        super.onDestroyView()
    }

    /**
     * Hides the bottom toolbar that onViewCreated showed for this screen.
     */
    override fun onBackPressed() {
        (activity as BIActivity).hideBottomToolbar()
    }

    /**
     * Must be called before the view is created to skip the network fetch.
     */
    fun setModel(model: ActivityFeedItem) {
        this.model = model
    }

    /**
     * Only used when no model is set by the time the view is created.
     */
    fun setPostId(postId: String) {
        this.postId = postId
    }
}
