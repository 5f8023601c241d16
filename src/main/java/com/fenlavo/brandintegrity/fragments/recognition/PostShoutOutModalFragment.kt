/*
 * Runs a modal form for posting a shout-out. The user picks recipients from a tag control that
 * searches users as they type, writes a description of at most 1200 characters, and may set a
 * header image and a body image through ImagePickerModalFragment; this class implements that
 * picker's delegate through setIconImageUrl and setBodyImageUrl. Each change to these inputs runs
 * checkFieldsValid, which rebuilds the toolbar only when the Post button's enabled state flips.
 * Tapping Post builds a PostShoutOutReq and uploads the body image (full size, then thumbnail) and
 * any header image whose path lacks "http", one after another, writing each returned value back
 * into the request. Only then does it call postShoutOut, and on success it closes the modal and
 * either updates the parent's item or opens a done screen.
 */
package com.fenlavo.brandintegrity.fragments.recognition

import android.Manifest
import android.os.Bundle
import android.os.Handler
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import butterknife.ButterKnife

import com.brandintegrity.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.fenlavo.brandintegrity.activities.BIActivity
import com.fenlavo.brandintegrity.comms.BIAppState
import com.fenlavo.brandintegrity.comms.BIDataService
import com.fenlavo.brandintegrity.comms.BIDateUtils
import com.fenlavo.brandintegrity.comms.BIUtil
import com.fenlavo.brandintegrity.comms.utils.PermissionsUtil
import com.fenlavo.brandintegrity.delegates.DispatchTouchEvent
import com.fenlavo.brandintegrity.fragments.activity.ActivityFragment
import com.fenlavo.brandintegrity.fragments.base.BIBaseFragment
import com.fenlavo.brandintegrity.fragments.base.BIBaseModalFragment
import com.fenlavo.brandintegrity.fragments.base.DataParentDelegate
import com.fenlavo.brandintegrity.models.FormMode
import com.fenlavo.brandintegrity.models.PostRecognitionMediaModel
import com.fenlavo.brandintegrity.models.request.PostShoutOutReq
import com.fenlavo.brandintegrity.models.response.PostRecognitionRes
import com.fenlavo.brandintegrity.models.response.UserSearchRes
import com.fenlavo.brandintegrity.models.toolbar.TBOptions
import com.fenlavo.brandintegrity.models.toolbar.TBTool
import com.fenlavo.brandintegrity.widgets.autocomplete.AutoCompleteItem
import com.fenlavo.brandintegrity.widgets.delegates.SearchCallback
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.utils.EMDateUtils
import com.fenlavo.emoba.widgets.modals.EMDialog

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Arrays
import java.util.Date

import kotlinx.android.synthetic.main.fragment_modal_form.*

import timber.log.Timber

class PostShoutOutModalFragment : BIBaseModalFragment(), ImagePickerModalFragment.ImagePickerModalFragmentDelegate {

    /**
     * When non-null, onViewCreated calls prepopViews. On Post, its imageUrl becomes the header
     * image if selectedItemUrl is null or empty.
     */
    var soRequest: PostShoutOutReq? = null
    /**
     * With Editing and a non-null postId, onViewCreated calls getPostById; the toolbar title also
     * reads "Edit Shout Out" instead of "Shout Out".
     */
    private var mode = FormMode.Adding
    private var postId: String? = null
    /**
     * Last enabled state given to the Post button. checkFieldsValid compares against it, so
     * setupActionBar runs only on a change. It starts false, so the first valid state triggers a
     * rebuild.
     */
    private var postBtnEnabled: Boolean? = false
    /**
     * Header image: either the profile picture URL of a picked recipient or a path from the
     * picker. An empty string counts as none, and checkFieldsValid requires it to be non-empty.
     */
    var selectedItemUrl: String? = ""
        private set
    /**
     * Empty means no body image. A non-empty value becomes both the full-size and the thumbnail
     * path of the request's media model.
     */
    @JvmField
    var selectedBodyItemUrl: String? = ""
    /**
     * Shared by the input length filter, the focus listener and the text watcher, so all three
     * apply the same limit.
     */
    private var maxDescLength = 1200
    /**
     * Debounce flag for the header photo tap. A tap is ignored while it is set, and it clears 300
     * ms after the tap that set it.
     */
    internal var photoTappedAlready = false
    /**
     * Holds only the newest user-search subscription. It is disposed when a newer search
     * subscribes and in onDestroyView.
     */
    private var searchDisposable: Disposable? = null

    /**
     * Inflates the shared modal form layout. The views are reached through the synthetic
     * properties, which can be null, hence the many ?. calls below.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_modal_form, container, false)
        ButterKnife.bind(this, view)
        return view
    }

    /**
     * Wires every input to checkFieldsValid and sets the limits from the form settings. It ends by
     * prepopulating from soRequest and, in edit mode, fetching the post.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val formSettings = BIUtil.get(context).formSettings

        // Block touches from falling through to the layers below
        setDispatchTouchEvent(object: DispatchTouchEvent {
            override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
                return false
            }
        })

        // Returning true consumes every touch on the veil, so it is not handed on to other views.
        bgVeil?.setOnTouchListener { v, event ->
            return@setOnTouchListener true
        }

        // Shared by btnAddPhoto and photoContainer. It opens the picker in ShoutOutPicker mode
        // with this fragment as its modalFragment. Example: two taps 100 ms apart open one picker,
        // because the second tap sees the flag still set.
        val photoTappedListener = View.OnClickListener {
            if (!photoTappedAlready) {
                photoTappedAlready = true
                BIActivity.hideKeyboard(activity)
                (activity as BIActivity).hideBottomToolbar()
                val imagePickerModalFragment = ImagePickerModalFragment()
                imagePickerModalFragment.mode = ImagePickerModalFragment.DisplayMode.ShoutOutPicker
                imagePickerModalFragment.modalFragment = this
                (context as BIActivity).showModalView(imagePickerModalFragment, true)
                // The Handler binds to the current thread's Looper. This is the main thread here,
                // so the reset runs on the UI thread 300 ms later.
                Handler().postDelayed(object: Runnable {
                    override fun run() {
                        photoTappedAlready = false
                    }
                }, 300)
            }
        }

        // Opens the picker for the body image. Unlike the header tap, there is no debounce here.
        // The done callback switches the label to "change photo" only when it receives null.
        val addBodyPhotoListener = View.OnClickListener {
            (activity as BIActivity).hideBottomToolbar()
            BIActivity.hideKeyboard(activity)
            val imagePickerModalFragment = ImagePickerModalFragment()
            imagePickerModalFragment.modalFragment = this
            imagePickerModalFragment.isForBodyImage = true
            imagePickerModalFragment.setDoneCallback(object: Callback {
                override fun callback(nullableObject: Any?) {
                    if (nullableObject == null) {
                        tvAddBodyPhoto?.apply {
                            setText(R.string.change_photo)
                        }
                    }
                }
            })
            (context as BIActivity).showModalView(imagePickerModalFragment, true)
        }

        // Clearing the URL means Post sends no media. Validity never reads the body image, so no
        // recheck is needed.
        val removeBodyPhotoListener = View.OnClickListener {
            selectedBodyItemUrl = ""

            bodyPhotoContainer?.apply {
                visibility = View.GONE
            }
            tvAddBodyPhoto?.apply {
                setText(R.string.add_photo)
            }
        }

        // Null when the form settings hold no shout-out settings.
        val allowedMediaTypes = if (formSettings.getSOSettings() != null) formSettings.getSOSettings()!!.allowedMediaTypes else null

        btnAddBodyPhoto?.apply {
            // Example: allowedMediaTypes of 0, or no settings at all, hides the body photo button.
            // Any other value shows it.
            visibility = if (allowedMediaTypes == null || allowedMediaTypes == 0) View.GONE else View.VISIBLE
        }

        btnAddPhoto?.apply {
            setOnClickListener(photoTappedListener)
        }

        photoContainer?.apply {
            setOnClickListener(photoTappedListener)
        }

        btnAddBodyPhoto?.apply {
            setOnClickListener(addBodyPhotoListener)
        }

        ivRemoveBodyPhoto?.apply {
            setOnClickListener(removeBodyPhotoListener)
        }

        txtDescription?.apply {
            // The filter is a hard cap: typing or pasting past 1200 characters is cut off at input
            // time.
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxDescLength))
        }

        txtDescription?.apply {
            onFocusChangeListener = getFocusListenerForInput(txtDescription!!, maxDescLength)
        }

        txtDescription?.apply {
            // Every text change rechecks validity, so clearing the description disables Post right
            // away.
            addTextChangedListener(getTextWatcherForInput(maxDescLength, object: Callback{
                override fun callback(item: Any?) {
                    checkFieldsValid()
                }
            }))
        }

        tagControl?.apply {
            setTxtLabel("Recipients")
        }

        // Applies the recipient maximum only when the settings, the recipient block and the
        // maximum are all present. Otherwise the tag control keeps its own limit.
        formSettings.getSOSettings()?.let { getSOSettings ->
            getSOSettings.recipient?.let { recipient ->
                recipient.maximum?.let { maximum ->
                    tagControl?.apply {
                        setMaxSelectionAmount(maximum.toInt())
                    }
                }
            }
        }

        tagControl?.apply {
            setItemClickCallback(object: Callback {
                override fun callback(nullableObject: Any?) {
                    // The unchecked cast throws ClassCastException if the control passes anything
                    // other than an AutoCompleteItem.
                    val item = nullableObject as AutoCompleteItem
                    btnAddPhoto?.apply {
                        visibility = View.GONE
                    }
                    photoContainer?.apply {
                        visibility = View.VISIBLE
                    }

                    // Picking a recipient replaces any header image, including one chosen in the
                    // picker.
                    selectedItemUrl = item.imageUrl
                    // Checked once the picked recipient's picture is the header image.
                    checkFieldsValid()
                    // DiskCacheStrategy.ALL caches both the source and the cropped result, since
                    // profile pictures are remote and reused.
                    Glide.with(activity)
                            .load(item.imageUrl).centerCrop()
                            .placeholder(R.drawable.gallery_icon)
                            .crossFade()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(ivPhoto!!)
                }
            })
        }

        tagControl?.apply {
            setSearchTermEnteredCallback(object: SearchCallback {
                // Each entered term starts a new search with the fixed arguments 0 and 20. Results
                // reach completion on the main thread. On error the trace is printed and
                // completion is never called.
                override fun search(term: String, completion: Callback) {

                    api?.let {
                        it.userSearch(term,0, 20)
                                ?.subscribeOn(Schedulers.newThread())
                                ?.observeOn(AndroidSchedulers.mainThread())
                                ?.subscribe(object: Observer<UserSearchRes> {
                                    override fun onComplete() {
                                        Timber.d("onComplete: ")
                                    }

                                    // Disposing the earlier search here means only the newest
                                    // term's results arrive. Example: typing "an" then "ann"
                                    // quickly cancels "an" once "ann" subscribes.
                                    override fun onSubscribe(d: Disposable) {
                                        Timber.d("onSubscribe: ")
                                        searchDisposable?.dispose()
                                        searchDisposable = d
                                    }

                                    override fun onNext(t: UserSearchRes) {
                                        Timber.d("onNext: " + t.toString())
                                        val usersResult = t.searchUsers
                                        val users = mutableListOf<AutoCompleteItem>()
                                        for (searchUser in usersResult) {
                                            // Leaves the signed-in user out of the suggestions.
                                            if (searchUser.id != BIAppState.getInstance().currUser.userId) {
                                                val autoCompleteObj = AutoCompleteItem(searchUser.id, searchUser.userDisplayName, searchUser.dropDownText, searchUser.profilePictureUrl)
                                                users.add(autoCompleteObj)
                                            }
                                        }

                                        completion.callback(users)
                                    }

                                    override fun onError(e: Throwable) {
                                        e.printStackTrace()
                                    }

                                })
                    }
                }
            })
        }

        tagControl?.apply {
            // After a delete, the header image follows the last remaining recipient. Example: with
            // A, B and C selected and C deleted, B's picture is shown. With no recipients left,
            // the add-photo button returns.
            setItemDeleteCallback(object: Callback {
                override fun callback(nullableObject: Any?) {
                    // Validity depends only on whether the URL is empty and on the recipient
                    // count. Updating the URL below therefore does not change the result of this
                    // check.
                    checkFieldsValid()

                    val selectedItems = tagControl?.getSelectedItems()
                    if (selectedItems != null && selectedItems.size > 0) {
                        val item = selectedItems.get(selectedItems.size-1)
                        selectedItemUrl = item.imageUrl
                        Glide.with(activity)
                                .load(selectedItemUrl).centerCrop()
                                .placeholder(R.drawable.gallery_icon)
                                .crossFade()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(ivPhoto!!)
                    } else {
                        btnAddPhoto?.apply {
                            visibility = View.VISIBLE
                        }
                        photoContainer?.apply {
                            visibility = View.GONE
                        }
                    }
                }
            })
        }

        soRequest?.let {
            prepopViews()
        }

        if (mode == FormMode.Editing && postId != null) {
            getPostById()
        }

    }

    private fun getPostById() {

    }

    private fun prepopViews() {

    }

    /**
     * Used by every upload step that returns null. It hides the indicator and warns the user; the
     * chain then stops, so nothing is posted. It does nothing if the fragment has no activity.
     */
    private fun onUploadFailed() {
        activity?.let {
            (it as BIActivity).hideActivityIndicator()
            EMDialog.EMDialogBuilder(it, EMDialog.ModalType.Warning)
                    .setTitle("Error!")
                    .setOkBtnText("Ok")
                    .setMsg("An error occurred processing your request.")
                    .build().show()
        }
    }

    /**
     * Valid needs a non-empty description, a non-empty selectedItemUrl and at least one recipient.
     * Example: "Great job" with one recipient picked, which also sets the URL, is valid. A null
     * selectedItemUrl is not equal to "", so it passes the URL test.
     */
    private fun checkFieldsValid() {
        val description = txtDescription?.`val`()
        var fieldsValid = false
        if (description != null &&
                description != "" &&
                selectedItemUrl != "") {
            val selectedItems = tagControl?.getSelectedItems()
            // Reached only when the description is non-null, that is, while the form's views
            // exist.
            fieldsValid = (selectedItems!!.size > 0)
        }

        if (postBtnEnabled != fieldsValid) {
            postBtnEnabled = fieldsValid
            setupActionBar()
        }
    }

    /**
     * Builds the Cancel and Post toolbar from the current postBtnEnabled and mode. It does nothing
     * while delegate is null.
     */
    override fun setupActionBar() {
        delegate?.apply {

            val cancelAction = object: Callback {
                override fun callback(nullableObject: Any?) {
                    dismiss()
                    (activity as BIActivity).hideBottomToolbar()
                    (activity as BIActivity).hideKeyboardView()
                }
            }

            // Post handler. It gathers the inputs into a request, uploads any images that still
            // need it in order, and submits only after the last upload succeeds.
            val nextAction = object : Callback {
                override fun callback(nullableObject: Any?) {
                    val description = txtDescription!!.`val`()
                    val selectedItems = tagControl!!.getSelectedItems()

                    val userIds = mutableListOf<String>()
                    for (item in selectedItems) {
                        val userId = item.id
                        userIds.add(userId)
                    }

                    Timber.d("description %s : UserIds: %s ", description, userIds)

                    // Taken from BIAppState's settings, not the BIUtil settings read in
                    // onViewCreated. It stays empty when no shout-out settings exist.
                    var shoutOutId = ""
                    if (BIAppState.getInstance().formSettings != null
                            && BIAppState.getInstance().formSettings.getSOSettings() != null) {
                        val rSettings = BIAppState.getInstance().formSettings.getSOSettings()
                        shoutOutId = rSettings!!.id
                    }

                    // Example: with selectedItemUrl empty and soRequest holding "x.png", the
                    // request uses "x.png". With neither, it uses "".
                    var imageUrl: String = ""
                    if (selectedItemUrl != null && selectedItemUrl!="") {
                        imageUrl = selectedItemUrl!!
                    }

                    else if (soRequest != null) {
                        imageUrl = soRequest!!.imageUrl
                    }

                    var media: PostRecognitionMediaModel? = null
                    if (selectedBodyItemUrl != null && selectedBodyItemUrl!="") {
                        // The same local path fills both fields. Below, it is uploaded once for
                        // each field, and each field is overwritten with its own result.
                        media = PostRecognitionMediaModel(selectedBodyItemUrl!!, selectedBodyItemUrl!!)

                    }

                    // Stamped when Post is tapped, not when the uploads finish.
                    val dateStr = EMDateUtils.formattedStringFromDate(Date(), BIDateUtils.dateFormat)
                    val req = PostShoutOutReq(shoutOutId, imageUrl, description, dateStr, userIds, media)

                    // Sends the finished request. Callers show the activity indicator first;
                    // doOnComplete and doOnError hide it again.
                    val submitPost = object: Callback {
                        override fun callback(nullableObject: Any?) {

                            api?.let {
                                it.postShoutOut(req)
                                        ?.subscribeOn(Schedulers.newThread())
                                        ?.observeOn(AndroidSchedulers.mainThread())
                                        ?.doOnSubscribe {
                                        }
                                        ?.doOnComplete {
                                            (activity as BIActivity).hideActivityIndicator()
                                        }
                                        ?.doOnError {
                                            (activity as BIActivity).hideActivityIndicator()
                                        }
                                        ?.subscribe(object: Observer<PostRecognitionRes> {
                                            override fun onComplete() {

                                            }

                                            override fun onSubscribe(d: Disposable) {

                                            }

                                            // This local postId hides the field of the same name.
                                            // Success closes this modal and the modal view before
                                            // deciding where to go next.
                                            override fun onNext(t: PostRecognitionRes) {
                                                val postId = t.post.id
                                                dismiss()
                                                (activity as BIActivity).hideModalView(true)
                                                (activity as BIActivity).hideBottomToolbar()

                                                // A parent that handles data only refreshes the
                                                // posted item. Otherwise the app moves to a done
                                                // screen whose back action returns to Activity.
                                                if (parentFragmentDelegate is DataParentDelegate) {
                                                    val dataParent = parentFragmentDelegate as DataParentDelegate
                                                    dataParent.updateChildItem(postId)
                                                } else {
                                                    (activity as BIBaseFragment.FragmentDelegate).requestFragmentChange(PostRecognitionDoneFragment().apply {
                                                        setPostId(postId)
                                                        setBackText("Activity")
                                                        setBackAction(object: Callback {
                                                            override fun callback(nullableObject: Any?) {
                                                                delegate?.requestViewBack()
                                                                activity?.let {
                                                                    val fm = it.supportFragmentManager
                                                                    // At one entry or fewer, the user is back at a tab
                                                                    // root. That tab's toolbar is rebuilt, and if it is
                                                                    // the ActivityFragment, its data is fetched again.
                                                                    if (fm.backStackEntryCount <= 1) {
                                                                        val fragment = (activity as BIActivity).activeTabFragment
                                                                        fragment?.apply {
                                                                            setupActionBar()
                                                                        }

                                                                        val activityFragment = (activity as BIActivity).activeTabFragment as? ActivityFragment
                                                                        activityFragment?.apply {
                                                                            fetchData(true, null)
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        })
                                                    }, false)
                                                }

                                            }

                                            // The indicator is already hidden by doOnError above,
                                            // so this only reports the failure.
                                            override fun onError(e: Throwable) {
                                                e.printStackTrace()
                                                EMDialog.EMDialogBuilder(activity, EMDialog.ModalType.Warning)
                                                        .setTitle("Error!")
                                                        .setOkBtnText("Ok")
                                                        .setMsg("An error occurred processing your request.")
                                                        .build().show()
                                            }

                                        })
                            }

                        }

                    }

                    // Check if there is a media item that needs to be added (i.e. change media was used and an image was selected)
                    if (req.Media != null && req.Media!!.ImageUrlFullSize != "" && req.Media!!.ImageUrlFullSize != null) {

                        // Body-image path. Once the permission callback runs, the full-size image
                        // uploads, then the thumbnail, then the header image if its path has no
                        // "http". Any null result calls onUploadFailed and ends the chain.
                        PermissionsUtil.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, object : Callback {
                            override fun callback(nullableObject: Any?) {
                                if (activity != null) {
                                    (activity as BIActivity).showActivityIndicator()
                                }
                                val imageUrl = req.Media!!.ImageUrlFullSize

                                BIDataService.uploadImage(activity, imageUrl, false, object : Callback {
                                    override fun callback(nullableObject: Any?) {
                                        // A null result stops here, because the next test skips
                                        // the rest of the chain.
                                        if (nullableObject == null) onUploadFailed()
                                        if (nullableObject != null) {
                                            req.Media!!.ImageUrlFullSize = nullableObject as String

                                            val imageUrlThumbnail = req.Media!!.ImageUrlThumbnail

                                            BIDataService.uploadImage(activity, imageUrlThumbnail, false, object : Callback {
                                                override fun callback(nullableObject: Any?) {
                                                    if (nullableObject == null) { onUploadFailed(); return }
                                                    req.Media!!.ImageUrlThumbnail = nullableObject as String

                                                    // Check if there is an imageUrl that needs to be uploaded
                                                    if (req.imageUrl != "" && !req.imageUrl.contains("http")) {
                                                        val icon = req.imageUrl

                                                        // The header upload passes true, where the body
                                                        // uploads pass false.
                                                        BIDataService.uploadImage(activity, icon, true, object : Callback {
                                                            override fun callback(nullableObject: Any?) {
                                                                if (nullableObject == null) { onUploadFailed(); return }
                                                                req.imageUrl = nullableObject as String
                                                                submitPost.callback(null)
                                                            }
                                                        })
                                                    } else {
                                                        submitPost.callback(null)
                                                    }
                                                }
                                            })
                                        }
                                    }
                                })
                            }
                        })
                    }
                    // Check if there is an imageUrl that needs to be uploaded
                    else if (req.imageUrl != "" && !req.imageUrl.contains("http")) {
                        // Header-only path: there is no body image, but the header is a local path
                        // such as one from the picker. It is uploaded and the request's imageUrl
                        // is replaced before submitting.
                        PermissionsUtil.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, object : Callback {
                            override fun callback(nullableObject: Any?) {
                                if (activity != null) {
                                    (activity as BIActivity).showActivityIndicator()
                                }
                                val icon = req.imageUrl

                                BIDataService.uploadImage(activity, icon, true, object : Callback {
                                    override fun callback(nullableObject: Any?) {
                                        if (nullableObject != null) {
                                            req.imageUrl = nullableObject as String
                                            submitPost.callback(null)
                                        } else {
                                            onUploadFailed()
                                        }

                                    }
                                })
                            }
                        })
                    } else {
                        // Nothing to upload. Example: a recipient's https picture as the header
                        // and no body image, so the request is sent at once.
                        if (activity != null) {
                            (activity as BIActivity).showActivityIndicator()
                        }
                        submitPost.callback(null)
                    }
                    // Runs right after the chain starts, not after the uploads or the post
                    // complete.
                    BIActivity.hideKeyboard(activity)
                }
            }

            val primaryColor = resources.getColor(R.color.colorPrimary)
            val cancelBtn = TBTool(TBOptions.ToolType.TextBtn, "Cancel", primaryColor, cancelAction)
            // Post uses the primary color when enabled and the secondary disabled color otherwise,
            // following postBtnEnabled.
            val nextBtn = TBTool(TBOptions.ToolType.TextBtn, "Post",
                    primaryColor, BIAppState.secondaryDisabledColor, nextAction, postBtnEnabled)

            // Cancel sits in the left tool list and Post in the right.
            val tbOptions = TBOptions(
                Arrays.asList(cancelBtn),
                Arrays.asList(nextBtn),
                R.color.text_color_dk_gray,
                R.color.list_bg,
                if (mode == FormMode.Editing) "Edit Shout Out" else "Shout Out")

            titleBarSetupForModal(toolbar, tbOptions)
        }
    }

    /**
     * setupActionBar draws the toolbar with the cached state. checkFieldsValid then redraws it
     * only if the current inputs give a different result.
     */
    override fun onResume() {
        super.onResume()
        showActionBar(true, resources.getColor(R.color.colorPrimary))
        setupActionBar()
        checkFieldsValid()
    }

    override fun onDestroyView() {
        // Stops a pending search, so it cannot deliver results to the tag control after the view
        // is gone.
        searchDisposable?.dispose()
        super.onDestroyView()
    }

    /**
     * Same steps as the Cancel button: close, hide the bottom toolbar, hide the keyboard.
     */
    override fun onBackPressed() {
        dismiss()
        (activity as BIActivity).hideBottomToolbar()
        (activity as BIActivity).hideKeyboardView()
    }

    /**
     * Stores the body image and shows it. The !! throws if the view is already gone. Memory and
     * disk caching are skipped, so the file is read again on each load.
     */
    override fun setBodyImageUrl(imageUrl: String) {
        selectedBodyItemUrl = imageUrl
        Timber.d("imageUrl: " + imageUrl)

        bodyPhotoContainer!!.apply {
            visibility = View.VISIBLE
        }

        Glide.with(activity).load(imageUrl).fitCenter()
                .placeholder(R.drawable.gallery_icon)
                .crossFade()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(ivBodyPhoto!!)
        checkFieldsValid()
    }

    /**
     * Stores the header path even when ivPhoto is null; the views are updated only when it exists.
     * A path without "http" is uploaded when Post is tapped, and a later recipient pick replaces
     * it.
     */
    override fun setIconImageUrl(imageUrl: String) {
        selectedItemUrl = imageUrl
        ivPhoto?.let {
            Timber.d("imageUrl: " + imageUrl)
            btnAddPhoto!!.apply {
                visibility = View.GONE
            }

            photoContainer!!.apply {
                visibility = View.VISIBLE
            }
            Glide.with(activity).load(imageUrl).centerCrop()
                    .placeholder(R.drawable.gallery_icon)
                    .crossFade()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(ivPhoto!!)
        }
        checkFieldsValid()
    }
}
