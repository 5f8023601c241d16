/*
 * Shows a single activity post for review and publishes it as a recognition with the reviewer's
 * comments. The post comes from setModel, or is fetched by postId through getSingleActivity when
 * no model was set. onViewCreated builds the review-category checklist for formId and wires up the
 * two comment fields. The Publish button's enabled state is the AND of the comment-field validity
 * and the checklist's isValid(). setupActionBar rebuilds the whole toolbar after each change, and
 * the Publish action posts the request and then moves to PostRecognitionDoneFragment.
 */
package com.fenlavo.brandintegrity.fragments.recognition

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.text.InputFilter
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch

import butterknife.ButterKnife

import cn.lankton.flowlayout.FlowLayout

import com.brandintegrity.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.fenlavo.brandintegrity.activities.BIActivity
import com.fenlavo.brandintegrity.adapters.CheckableInfoItemAdapter
import com.fenlavo.brandintegrity.comms.BIAppState
import com.fenlavo.brandintegrity.comms.BIDateUtils
import com.fenlavo.brandintegrity.delegates.DispatchTouchEvent
import com.fenlavo.brandintegrity.fragments.base.BIBaseFragment
import com.fenlavo.brandintegrity.fragments.base.DataParentDelegate
import com.fenlavo.brandintegrity.fragments.notifications.NotificationDetailFragment
import com.fenlavo.brandintegrity.models.ActivityFeedItem
import com.fenlavo.brandintegrity.models.ActivityUserModel
import com.fenlavo.brandintegrity.models.BottomToolbarOptions
import com.fenlavo.brandintegrity.models.CategoryGroup
import com.fenlavo.brandintegrity.models.CategoryOption
import com.fenlavo.brandintegrity.models.CheckableInfoItem
import com.fenlavo.brandintegrity.models.SimpleUserModel
import com.fenlavo.brandintegrity.models.request.ReviewPostRecognitionReq
import com.fenlavo.brandintegrity.models.response.ActivityRes
import com.fenlavo.brandintegrity.models.toolbar.TBOptions
import com.fenlavo.brandintegrity.models.toolbar.TBTool
import com.fenlavo.brandintegrity.widgets.DynamicHeightListView
import com.fenlavo.brandintegrityandroid.R as AppR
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
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.Arrays

import timber.log.Timber

class PublishRecognitionFragment : BIBaseFragment(), OnBackPressedListener, DataParentDelegate {

    /**
     * Null until setModel or a successful fetchPost; onViewCreated fetches the post by postId when
     * this is still null.
     */
    private var model: ActivityFeedItem? = null
    /**
     * Passed to the Publish tool each time the toolbar is rebuilt; it starts false, so Publish
     * stays disabled until both comment validity and the checklist agree.
     */
    private var publishBtnEnabled: Boolean? = false
    /**
     * Id used by getSingleActivity; set through setPostId or updateChildItem.
     */
    private var postId: String? = null
    /**
     * Read only in onViewCreated to pick the form settings for the checklist, so it must be set
     * before the view is created.
     */
    private var formId: String? = null
    /**
     * Last validity value reported for the two comment fields; it starts false rather than null,
     * so the !! reads in the validity callbacks do not throw.
     */
    private var txtFieldsValid: Boolean? = false
    /**
     * Holds both request subscriptions; onDestroyView clears it, which disposes any pending
     * request and fires its doOnDispose indicator hide.
     */
    private val disposables = CompositeDisposable()

    /**
     * Builds the toolbar: Cancel on the left and Publish on the right; the inner callback is the
     * Publish action.
     */
    internal var setupActionBar: Callback = object : Callback {
        override fun callback(`object`: Any?) {
            val callback = object : Callback {
                override fun callback(`object`: Any?) {
                    // Publish does nothing while the post has not loaded.
                    if (model != null) {
                        // Captured so onNext can still read the post id after this callback
                        // returns.
                        val item = model!!
                        // Both comment fields are read with !!, so Publish throws if either field
                        // is missing from the view or yields no value.
                        val sender = view!!.findViewById<EMEditText>(AppR.id.txtCommentsAuthor)?.`val`()!!
                        val recipient = view!!.findViewById<EMEditText>(AppR.id.txtCommentsRecipient)?.`val`()!!

                        // Sent ids are the post's existing categories followed by the ticked
                        // review categories, with no de-duplication; a post with 2 categories and
                        // 1 ticked option sends 3 ids.
                        val categoryIds = ArrayList<String>()
                        for (category in model!!.categories) {
                            categoryIds.add(category.id)
                        }
                        // plus the review categories the reviewer ticked in lvRecTypes
                        (view!!.findViewById<DynamicHeightListView>(AppR.id.lvRecTypes)?.adapter as? CheckableInfoItemAdapter)?.getSelectedItems()?.forEach { categoryIds.add(it.id) }

                        // summary, description, date and imageUrl are all forced with !!, so a
                        // post lacking any of them throws here before any request is made.
                        val fields: ReviewPostRecognitionReq = ReviewPostRecognitionReq(model!!.id, model!!.summary!!, model!!.description!!, model!!.date!!, model!!.imageUrl!!,
                                categoryIds, sender, recipient, view!!.findViewById<Switch>(AppR.id.swPublic)!!.isChecked)
                        // When api is null, Publish silently does nothing.
                        api?.let {
                            // Subscribes on a new thread and observes on the main thread so the
                            // callbacks can touch views; the indicator is shown on subscribe and
                            // hidden on complete, error or dispose.
                            it.publishRecognition(fields)?.subscribeOn(Schedulers.newThread())?.observeOn(AndroidSchedulers.mainThread())
                                ?.doOnSubscribe { (activity as BIActivity).showActivityIndicator() }
                                ?.doOnComplete { (activity as BIActivity).hideActivityIndicator() }
                                ?.doOnError { (activity as BIActivity).hideActivityIndicator() }
                                ?.doOnDispose { (activity as? BIActivity)?.hideActivityIndicator() }
                                ?.subscribe(object : Observer<JsonObject> {
                                    override fun onSubscribe(d: Disposable) {
                                        Timber.d("onSubscribe: ")
                                        // Registering the subscription lets onDestroyView cancel a
                                        // publish that is still in flight.
                                        disposables.add(d)
                                    }

                                    override fun onNext(jsonObject: JsonObject) {
                                        Timber.d("publishRecognition->onNext: " + Gson().toJson(jsonObject))

                                        // On success, opens the done screen for the same post with
                                        // the fixed review toast and a back label.
                                        val fragment = PostRecognitionDoneFragment()
                                        fragment.setPostId(item.id)
                                        fragment.setToastMessage(getToastMessage())
                                        fragment.setBackText("Notifications")
                                        // The done screen's back action sets both detach flags,
                                        // then clears the entire back stack.
                                        fragment.setBackAction(object : Callback {
                                            override fun callback(o: Any?) {
                                                MUST_DETACH_FROM_BACKSTACK = true
                                                NotificationDetailFragment.MUST_DETACH_FROM_BACKSTACK = true
                                                // The listener is registered before the pop so it
                                                // sees every back-stack change; on each change it
                                                // restores the active tab's action bar, and it
                                                // removes itself once the stack is empty.
                                                activity?.supportFragmentManager?.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
                                                    override fun onBackStackChanged() {
                                                        val manager = (delegate as BIActivity).supportFragmentManager
                                                        delegate?.activeTabFragment?.setupActionBar()

                                                        if (manager.backStackEntryCount == 0) {
                                                            manager.removeOnBackStackChangedListener(this)
                                                        }
                                                    }
                                                })
                                                // A null name with POP_BACK_STACK_INCLUSIVE pops
                                                // every entry.
                                                activity?.supportFragmentManager?.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                                            }
                                        })

                                        delegate?.requestFragmentChange(fragment, true)

                                        // Marks the shared app state so the activity feed is
                                        // refreshed.
                                        BIAppState.getInstance().refreshActivityFeed = true
                                    }

                                    // On failure the fragment stays open, so the reviewer can try
                                    // Publish again after the warning.
                                    override fun onError(e: Throwable) {
                                        e.printStackTrace()

                                        EMDialog.EMDialogBuilder(activity, EMDialog.ModalType.Warning)
                                            .setTitle("Error!")
                                            .setOkBtnText("Ok")
                                            .setMsg("An error occurred processing your request. Please try again later. If this issue persists please contact support at _." )
                                            .build()
                                            .show()
                                    }

                                    override fun onComplete() {
                                        Timber.d("onComplete: ")
                                    }
                                })
                        }
                    }
                }
            }

            // Cancel always stays enabled; the Publish tool gets white text, the disabled colour
            // and the current publishBtnEnabled value.
            val leftToolbarOptions = ArrayList<TBTool>(Arrays.asList(TBTool(TBOptions.ToolType.TextBtn, "Cancel", cancelAction)))
            val rightToolbarOptions = ArrayList<TBTool>(Arrays.asList(TBTool(TBOptions.ToolType.TextBtn, "Publish", Color.WHITE, BIAppState.primaryDisabledColor, callback, publishBtnEnabled)))
            val options = TBOptions(leftToolbarOptions, rightToolbarOptions, R.color.white, R.color.colorPrimary, "Publish Recognition")
            delegate?.titleBarSetup(options)
        }
    }

    /**
     * Asks the delegate to go back; the back-stack count is read after that call, and at one entry
     * or fewer the active tab's action bar is restored.
     */
    internal val cancelAction: Callback = object : Callback {
        override fun callback(`object`: Any?) {
            delegate?.requestViewBack()

            if (activity!!.supportFragmentManager.backStackEntryCount <= 1) {
                (activity as BIActivity).activeTabFragment?.setupActionBar()
            }
        }
    }

    /**
     * Fixed message handed to the done screen after a successful publish.
     */
    internal fun getToastMessage(): String {
        return "This post has been successfully reviewed."
    }

    /**
     * Inflates the layout and binds ButterKnife fields on it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_publish_recognition, container, false)
        ButterKnife.bind(this, view)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A preset model renders at once; otherwise the post is fetched and rendered in
        // fetchPost's onNext.
        if (model != null) {
            populateSimplePostView(model!!, view.findViewById<FrameLayout>(AppR.id.postContainer))
        } else {
            fetchPost();
        }

        // Without form settings for formId, no adapter is set on lvRecTypes; the text callback
        // then never updates publishBtnEnabled, so Publish stays disabled.
        if (BIAppState.getInstance().formSettings != null) {
            val formSettings = BIAppState.getInstance().formSettings.getByFormId(formId)
            if (formSettings != null) {
                val items = ArrayList<CheckableInfoItem>()

                val reviewCatGroups = formSettings.getCategoryGroups(CategoryGroup.CategoryGroupType.Reviewal)
                if (reviewCatGroups != null) {
                    // Each category group is one section, numbered from 1; groups A with 2 options
                    // and B with 1 option give items in sections 1, 1 and 2.
                    var section = 1

                    for (categoryGroup: CategoryGroup in reviewCatGroups) {
                        for (categoryOption: CategoryOption in categoryGroup.categoryOptions) {
                            // Every option starts unchecked and carries its group's showOnHover,
                            // required and maxSelectableCategories rules.
                            items.add(CheckableInfoItem(CheckableInfoItem.CellType.Cell, categoryOption.name, categoryOption.description, categoryOption.id, section, false, categoryGroup.showOnHover, categoryGroup.required, categoryGroup.maxSelectableCategories))
                        }
                        section++
                    }
                }

                val adapter = CheckableInfoItemAdapter(this, items)

                // Recomputes Publish on every check change and rebuilds the toolbar.
                adapter.checkCallback = {
                    val a = (view!!.findViewById<DynamicHeightListView>(AppR.id.lvRecTypes)?.adapter as CheckableInfoItemAdapter)
                    publishBtnEnabled = txtFieldsValid!! && a.isValid()
                    setupActionBar() // updates the right tool button to reflect whether it should be enabled or not
                }

                view?.findViewById<DynamicHeightListView>(AppR.id.lvRecTypes)?.adapter = adapter
            }
        }

        (activity as BIActivity).showBottomToolbar(BottomToolbarOptions(1, 1))

        // 1000 applies when there are no form settings or no PR settings; otherwise the
        // description maximum is used, and !! throws if that maximum is missing.
        val defaultMax = 1000
        val maxc = if (BIAppState.getInstance().formSettings != null && BIAppState.getInstance().formSettings.getPRSettings() != null) {
            BIAppState.getInstance().formSettings.getPRSettings()?.description?.maximum!!
        } else {
            defaultMax
        }

        // Author name for the hint; it is empty when the post is not loaded yet, and fetchPost's
        // onNext refreshes the hint later.
        val from = if (model != null && model!!.activityUsers.size > 0) ActivityUserModel.getUserForActivityUserType(model!!.activityUsers, ActivityUserModel.ActivityUserType.Author)?.displayName else ""

        view!!.findViewById<EMEditText>(AppR.id.txtCommentsAuthor)?.hint = String.format(this.getString(R.string.enter_comments_to), from ?: "")
        // Both fields share the same character cap, also passed to the focus listener and the text
        // watcher.
        view!!.findViewById<EMEditText>(AppR.id.txtCommentsAuthor)?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxc))
        view!!.findViewById<EMEditText>(AppR.id.txtCommentsAuthor)?.onFocusChangeListener = getFocusListenerForInput(view!!.findViewById<EMEditText>(AppR.id.txtCommentsAuthor), maxc)
        view!!.findViewById<EMEditText>(AppR.id.txtCommentsAuthor)?.addTextChangedListener(getTextWatcherForInput(maxc, null))

        // Recipient display names for the second field's hint, empty until the post is loaded.
        val to = if (model != null && model!!.activityUsers.size > 0) ActivityUserModel.getRecipientsDisplayNameList(model!!.activityUsers) else ""

        view!!.findViewById<EMEditText>(AppR.id.txtCommentsRecipient)?.hint = String.format(this.getString(R.string.enter_comments_to), to ?: "")
        view!!.findViewById<EMEditText>(AppR.id.txtCommentsRecipient)?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxc))
        view!!.findViewById<EMEditText>(AppR.id.txtCommentsRecipient)?.onFocusChangeListener = getFocusListenerForInput(view!!.findViewById<EMEditText>(AppR.id.txtCommentsRecipient), maxc)
        view!!.findViewById<EMEditText>(AppR.id.txtCommentsRecipient)?.addTextChangedListener(getTextWatcherForInput(maxc, null))

        // The callback receives a Boolean for the two fields; it stores that value and recomputes
        // Publish only when the checklist adapter exists.
        changeValidationDetection(Arrays.asList(
                view!!.findViewById<EMEditText>(AppR.id.txtCommentsAuthor),
                view!!.findViewById<EMEditText>(AppR.id.txtCommentsRecipient)
        ), object : Callback {
            override fun callback(`object`: Any?) {
                // The cast assumes the reported object is a Boolean and throws otherwise.
                txtFieldsValid = `object` as Boolean
                val a = (view!!.findViewById<DynamicHeightListView>(AppR.id.lvRecTypes)?.adapter as? CheckableInfoItemAdapter)
                if (a != null) {
                    publishBtnEnabled = txtFieldsValid!! && a.isValid()
                }

                // The toolbar is rebuilt even when the adapter is absent.
                setupActionBar()
            }
        })

        view.findViewById<DynamicHeightListView>(AppR.id.lvRecTypes)?.adapter

        setDispatchTouchEvent(object : DispatchTouchEvent {
            override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
                return false
            }
        })
    }

    /**
     * Called by the parent with a post id; the String cast throws for any other type. The post is
     * then refetched and the parent is marked as having a pending update.
     */
    override fun updateChildItem(item: Any) {
        postId = item as String
        fetchPost()

        parentFragmentDelegate?.updatePending = true
    }

    /**
     * Loads the post for postId with the same threading and indicator handling as Publish.
     */
    private fun fetchPost() {
        api?.let {
            it.getSingleActivity(postId)?.subscribeOn(Schedulers.newThread())?.observeOn(AndroidSchedulers.mainThread())
                ?.doOnSubscribe { (activity as BIActivity).showActivityIndicator() }
                ?.doOnComplete { (activity as BIActivity).hideActivityIndicator() }
                ?.doOnError { (activity as BIActivity).hideActivityIndicator() }
                ?.doOnDispose { (activity as? BIActivity)?.hideActivityIndicator() }
                ?.subscribe(object : Observer<ActivityRes> {
                    override fun onSubscribe(d: Disposable) {
                        Timber.d("onSubscribe: ")
                        disposables.add(d)
                    }

                    override fun onNext(value: ActivityRes) {
                        // The model is replaced even when the response holds no activity; in that
                        // case nothing is re-rendered.
                        model = value.activity

                        if (model != null) {
                            // Removing the old views first stops repeated fetches from stacking
                            // several post views in the container.
                            view!!.findViewById<FrameLayout>(AppR.id.postContainer)?.removeAllViews()
                            populateSimplePostView(model!!, view!!.findViewById<FrameLayout>(AppR.id.postContainer))

                            // Fills in the author and recipient hints, which onViewCreated may
                            // have left empty.
                            val from = if (model != null) ActivityUserModel.getUserForActivityUserType(model!!.activityUsers, ActivityUserModel.ActivityUserType.Author)?.displayName else ""
                            view!!.findViewById<EMEditText>(AppR.id.txtCommentsAuthor)?.hint = String.format(this@PublishRecognitionFragment.getString(R.string.enter_comments_to), from ?: "")

                            val to = if (model != null) ActivityUserModel.getRecipientsDisplayNameList(model!!.activityUsers) else ""

                            view!!.findViewById<EMEditText>(AppR.id.txtCommentsRecipient)?.hint = String.format(this@PublishRecognitionFragment.getString(R.string.enter_comments_to), to ?: "")
                        }
                    }

                    // On a failed load, the bottom toolbar is hidden, this fragment is popped and
                    // a warning is shown.
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        Timber.d("onError: ")

                        (activity as BIActivity).hideBottomToolbar()

                        // Pop this controller off the back stack
                        activity!!.supportFragmentManager.popBackStack()

                        EMDialog.EMDialogBuilder(activity, EMDialog.ModalType.Warning)
                            .setTitle("Error!")
                            .setOkBtnText("Ok")
                            .setMsg("An error occurred processing your request. Please try again later. If this issue persists please contact support at _." )
                            .build()
                            .show()
                    }

                    override fun onComplete() {
                        Timber.d("onComplete: ")
                    }
                })
        }
    }

    /**
     * Inflates the simple post card, binds its image, text, date and category tags, adds it to
     * parentLayout and wires the View/Hide toggle.
     */
    private fun populateSimplePostView(model: ActivityFeedItem, parentLayout: FrameLayout?) {
        val v: View = activity!!.layoutInflater.inflate(R.layout.item_simple_post, null)

        val postIcon: ImageView = v.findViewById(R.id.ivPostIcon) as ImageView
        val bodyPhoto: ImageView = v.findViewById(R.id.ivBodyPhoto) as ImageView
        val title: EMTextView = v.findViewById(R.id.txtPostTitle) as EMTextView
        val from: EMTextView = v.findViewById(R.id.txtPostRecognition) as EMTextView
        val date: EMTextView = v.findViewById(R.id.txtPostDate) as EMTextView
        val bodyText: EMTextView = v.findViewById(R.id.txtPostBody) as EMTextView
        val categoriesContainer: FlowLayout = v.findViewById(R.id.containerCategories) as FlowLayout
        val containerBody: RelativeLayout = v.findViewById(R.id.containerBody) as RelativeLayout
        val btnEditPostContainer: RelativeLayout = v.findViewById(R.id.btnEditPostContainer) as RelativeLayout

        // The post icon shows a placeholder until the image loads and is centre-cropped.
        Glide.with(this.context)
            .load(model.imageUrl)
            .centerCrop()
            .placeholder(R.drawable.placeholder_post)
            .crossFade()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(postIcon)

        // The body photo is made visible only for a non-empty full-size URL; otherwise its layout
        // visibility is left as it is.
        if (model.media != null && model.media?.imageUrlFullSize != null && model.media?.imageUrlFullSize != "") {
            bodyPhoto.visibility = View.VISIBLE
            Glide.with(this.context)
                .load(model.media!!.imageUrlFullSize)
                .fitCenter()
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(bodyPhoto)
        }
        title.text = model.summary
        val author: SimpleUserModel? = ActivityUserModel.getUserForActivityUserType(model.activityUsers, ActivityUserModel.ActivityUserType.Author)
        val prs = BIAppState.getInstance().formSettings?.getPRSettings()
        // The attribution is null when no PR settings exist, which leaves the line empty;
        // LinkMovementMethod makes any clickable spans in it respond to taps.
        val attributed: Spannable? = prs?.getFormPostSpannable(context!!, true, ActivityUserModel.getRecipients(model.activityUsers), author)
        from.text = attributed
        from.movementMethod = LinkMovementMethod.getInstance()
        date.text = EMDateUtils.formattedStringFromDate(model.formattedDate, BIDateUtils.cellDisplayDateFormat)
        bodyText.text = model.description

        // Adds one tag view per category to the flow layout.
        for (category in model.categories) {
            val v = activity!!.layoutInflater.inflate(R.layout.item_category_tag, null, false)
            (v.findViewById<View>(R.id.txtCategoryTag) as EMTextView).text = category.name
            categoriesContainer.addView(v)
        }

        // With a null parent the card is built but never shown.
        if (parentLayout != null) {
            parentLayout.addView(v)
        }

        // btnView belongs to the fragment's layout, not to the card, and each call replaces its
        // listener. The toggle switches on the current label: "View" shows the body and edit
        // container, "Hide" hides them, and any other label does nothing.
        view!!.findViewById<EMTextView>(AppR.id.btnView)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (view!!.findViewById<EMTextView>(AppR.id.btnView)?.text == "View") {
                    view!!.findViewById<EMTextView>(AppR.id.btnView)?.text = "Hide"
                    containerBody.visibility = View.VISIBLE
                    btnEditPostContainer.visibility = View.VISIBLE
                } else if (view!!.findViewById<EMTextView>(AppR.id.btnView)?.text == "Hide") {
                    view!!.findViewById<EMTextView>(AppR.id.btnView)?.text = "View"
                    containerBody.visibility = View.GONE
                    btnEditPostContainer.visibility = View.GONE
                }
            }
        })
    }

    /**
     * Does nothing until a delegate is attached; it is run on resume and after every validity
     * change.
     */
    override fun setupActionBar() {
        if (delegate != null) {
            setupActionBar.callback(null)
        }
    }

    /**
     * Rebuilds the toolbar whenever the fragment returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        setupActionBar()
    }

    /**
     * Disposes pending requests before the view is torn down, so their callbacks no longer run
     * against a missing view.
     */
    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    /**
     * Call before the view is created to skip the fetch.
     */
    fun setModel(model: ActivityFeedItem) {
        this.model = model
    }

    /**
     * Used by fetchPost when no model has been set.
     */
    fun setPostId(postId: String) {
        this.postId = postId
    }

    /**
     * Must be set before onViewCreated for the review checklist to appear.
     */
    fun setFormId(formId: String) {
        this.formId = formId
    }

    /**
     * Only hides the bottom toolbar that onViewCreated showed.
     */
    override fun onBackPressed() {
        (activity as BIActivity).hideBottomToolbar()
    }

    companion object {
        /**
         * Companion field shared by all instances; within this class it is only set, to true, by
         * the done screen's back action.
         */
        var MUST_DETACH_FROM_BACKSTACK = false
    }
}
