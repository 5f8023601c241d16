/*
 * A modal form for writing or editing a peer recognition post. It collects a title, a description,
 * recipients chosen through a user-search autocomplete, an icon image and an optional body image.
 * onViewCreated reads limits from the form settings and wires every listener. Each field change
 * runs checkFieldsValid, which flips nextBtnEnabled and rebuilds the toolbar through
 * setupActionBar. For editing, setMode and setPostId are called before the view exists, so
 * getPostById can fetch the post, setModel can map it into peerRecRequest, and prepopViews can
 * fill the views. Next packs the fields into a PostRecognitionReq and opens
 * PostRecognitionCategoriesModalFragment with it.
 */
package com.fenlavo.brandintegrity.fragments.recognition

import android.os.Bundle
import android.os.Handler
import android.text.InputFilter
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import butterknife.ButterKnife

import com.brandintegrity.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.fenlavo.brandintegrity.activities.BIActivity
import com.fenlavo.brandintegrity.comms.BIAppState
import com.fenlavo.brandintegrity.comms.BIDateUtils
import com.fenlavo.brandintegrity.comms.BIUtil
import com.fenlavo.brandintegrity.delegates.DispatchTouchEvent
import com.fenlavo.brandintegrity.fragments.base.BIBaseFragment
import com.fenlavo.brandintegrity.fragments.base.BIBaseModalFragment
import com.fenlavo.brandintegrity.models.BaseUserModel
import com.fenlavo.brandintegrity.models.BottomToolbarOptions
import com.fenlavo.brandintegrity.models.FormMode
import com.fenlavo.brandintegrity.models.PeerRecognitionPost
import com.fenlavo.brandintegrity.models.PostRecognitionMediaModel
import com.fenlavo.brandintegrity.models.request.PostRecognitionReq
import com.fenlavo.brandintegrity.models.response.PostRecognitionRes
import com.fenlavo.brandintegrity.models.response.UserSearchRes
import com.fenlavo.brandintegrity.models.toolbar.TBOptions
import com.fenlavo.brandintegrity.models.toolbar.TBTool
import com.fenlavo.brandintegrity.widgets.AddPhotoButton
import com.fenlavo.brandintegrity.widgets.autocomplete.AutoCompleteItem
import com.fenlavo.brandintegrity.widgets.autocomplete.AutoCompleteTagControl
import com.fenlavo.brandintegrity.widgets.delegates.SearchCallback
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.utils.EMDateUtils
import com.fenlavo.emoba.widgets.controls.EMEditText
import com.fenlavo.emoba.widgets.controls.EMTextView

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.Arrays
import java.util.Date

import timber.log.Timber

/**
 * Acts as the image picker's delegate. Each picker it opens is given this fragment as
 * modalFragment, and chosen URLs come back through setIconImageUrl and setBodyImageUrl.
 */
class PostRecognitionModalFragment : BIBaseModalFragment(), ImagePickerModalFragment.ImagePickerModalFragmentDelegate{
    /**
     * These defaults of 160 and 1200 apply until onViewCreated replaces them with the PR settings
     * maxima. Both limits then feed the length filters, focus listeners and text watchers.
     */
    private var maxTitleLength: Int = 160
    private var maxDescLength: Int = 1200
    /**
     * Last computed state of the Next button. checkFieldsValid rebuilds the toolbar only when this
     * value changes.
     */
    private var nextBtnEnabled: Boolean = false
    /**
     * The icon URL sent on Next. A recipient selection, a recipient deletion or the icon picker
     * sets it. When it is null or empty, Next falls back to the image of peerRecRequest.
     */
    var selectedItemUrl: String? = ""
        private set
    /**
     * The body image URL. Only a non-empty value makes Next send media, and the remove button
     * clears it back to empty.
     */
    var selectedBodyItemUrl: String? = ""
    /**
     * Adding unless setMode changes it. Editing, together with a postId, triggers the fetch in
     * onViewCreated, gives the toolbar the title "Edit Post", and is passed to the categories
     * modal.
     */
    private var mode = FormMode.Adding
    /**
     * When non-null before the view is built, prepopViews fills the form from it. On Next, its id
     * and categories are copied into the new request, and its image is used when no icon was
     * picked.
     */
    var peerRecRequest: PostRecognitionReq? = null
    /**
     * Guards the icon picker against double taps. It is cleared 300 ms after a tap and again in
     * onResume.
     */
    internal var photoTappedAlready = false
    private var postId: String? = null
    /**
     * Kept so onDestroyView can dispose the post fetch, which stops onNext from filling views that
     * no longer exist.
     */
    private var getPostDisposable: Disposable? = null

    /**
     * Only inflates and binds the layout. Every view is later found by id on the fragment's view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_modal_peer_rec, container, false)
        ButterKnife.bind(this, v)

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These settings from BIUtil are used only for the recipient maximum. The media and length
        // limits are read from BIAppState's form settings.
        val biUtil = BIUtil.get(context)
        val formSettings = biUtil.formSettings

        // add photo button tapped
        val btnAddPhotoOnClickListener = View.OnClickListener {
            // Taps that arrive while the flag is set are ignored, so only one picker opens per
            // burst of taps.
            if (!photoTappedAlready) {
                photoTappedAlready = true
                (activity as BIActivity).hideBottomToolbar()
                val imagePickerModalFragment = ImagePickerModalFragment()
                // Gives the picker this fragment; the picked icon URL returns through
                // setIconImageUrl.
                imagePickerModalFragment.modalFragment = this
                // Both done and cancel bring back the bottom toolbar hidden above, with the same
                // options that onResume uses.
                imagePickerModalFragment.setDoneCallback(Callback { (activity as BIActivity).showBottomToolbar(BottomToolbarOptions(2, 0)) })
                imagePickerModalFragment.setCancelCallback(Callback { (activity as BIActivity).showBottomToolbar(BottomToolbarOptions(2, 0)) })
                (context as BIActivity).showModalView(imagePickerModalFragment, true)
                // ignore repeated taps for a short moment
                val handler = Handler()
                // Re-arms the button 300 ms later. Any tap inside that window does nothing.
                handler.postDelayed({ photoTappedAlready = false }, 300)
            }
        }

        // add body photo button tapped
        val btnAddBodyPhotoOnClickListener = View.OnClickListener {
            (activity as BIActivity).hideBottomToolbar()
            val imagePickerModalFragment = ImagePickerModalFragment()
            imagePickerModalFragment.modalFragment = this
            // Marks this picker as the body-image picker; the icon picker above leaves the flag
            // unset. This listener has no double-tap guard.
            imagePickerModalFragment.isForBodyImage = true
            imagePickerModalFragment.setDoneCallback(Callback { o ->
                if (o == null) {
                    val tvAddBodyPhoto = view?.findViewById<EMTextView>(R.id.tvAddBodyPhoto)
                    tvAddBodyPhoto?.setText(R.string.change_photo)
                }

                (activity as BIActivity).showBottomToolbar(BottomToolbarOptions(2, 0))
            })
            imagePickerModalFragment.setCancelCallback(Callback { (activity as BIActivity).showBottomToolbar(BottomToolbarOptions(2, 0)) })
            (context as BIActivity).showModalView(imagePickerModalFragment, true)
        }

        val ivRemoveBodyPhotoOnClickListener = View.OnClickListener {
            // With the URL empty, Next sends media as null. The container is hidden and the label
            // reset to "add photo".
            selectedBodyItemUrl = ""
            val bodyPhotoContainer = view?.findViewById<FrameLayout>(R.id.bodyPhotoContainer)
            bodyPhotoContainer?.visibility = View.GONE

            val tvAddBodyPhoto = view?.findViewById<EMTextView>(R.id.tvAddBodyPhoto)
            tvAddBodyPhoto?.setText(R.string.add_photo)
        }

        // Stays null when there are no PR settings. Both null and 0 leave the body-photo button at
        // its layout visibility.
        var allowedMediaTypes: Int? = null

        val prSettings = BIAppState.getInstance().formSettings.getPRSettings()
        if(prSettings != null){
            allowedMediaTypes = prSettings.allowedMediaTypes
        }

        // show body image control unless media type is 0
        if(allowedMediaTypes != null && allowedMediaTypes != 0){
            val btnAddBodyPhoto = view?.findViewById<LinearLayout>(R.id.btnAddBodyPhoto)
            btnAddBodyPhoto?.visibility = View.VISIBLE
        }

        // setup photo add button
        val btnAddPhoto = view?.findViewById<AddPhotoButton>(R.id.btnAddPhoto)
        btnAddPhoto?.setOnClickListener(btnAddPhotoOnClickListener)

        val photoContainer = view?.findViewById<RelativeLayout>(R.id.photoContainer)
        photoContainer?.setOnClickListener(btnAddPhotoOnClickListener)

        // set onclick for body photo
        val btnAddBodyPhoto = view?.findViewById<LinearLayout>(R.id.btnAddBodyPhoto)
        btnAddBodyPhoto?.setOnClickListener(btnAddBodyPhotoOnClickListener)

        val ivRemoveBodyPhoto = view?.findViewById<ImageView>(R.id.ivRemoveBodyPhoto)
        ivRemoveBodyPhoto?.setOnClickListener(ivRemoveBodyPhotoOnClickListener)

        // Each limit comes from the PR settings when both the form settings and the PR settings
        // exist; otherwise the defaults of 160 and 1200 stay.
        maxTitleLength = if (BIAppState.getInstance().formSettings != null && BIAppState.getInstance().formSettings.getPRSettings() != null)
            BIAppState.getInstance().formSettings.getPRSettings()?.title?.maximum!!
        else
            160

        maxDescLength = if (BIAppState.getInstance().formSettings != null && BIAppState.getInstance().formSettings.getPRSettings() != null)
            BIAppState.getInstance().formSettings.getPRSettings()?.description?.maximum!!
        else
            1200

        // setup title field
        val txtTitle = view?.findViewById<EMEditText>(R.id.txtTitle)
        // LengthFilter keeps only the characters that fit. With a limit of 160, pasting 200
        // characters keeps the first 160.
        txtTitle?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxTitleLength))
        txtTitle?.onFocusChangeListener = getFocusListenerForInput(view?.findViewById<EMEditText>(R.id.txtTitle)!!, maxTitleLength)
        // The watcher runs checkFieldsValid on every edit, so the Next button follows the field
        // contents as the user types.
        txtTitle?.addTextChangedListener(getTextWatcherForInput(maxTitleLength, Callback { checkFieldsValid() }))

        // setup description field
        val txtDescription = view?.findViewById<EMEditText>(R.id.txtDescription)
        txtDescription?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxDescLength))
        txtDescription?.onFocusChangeListener = getFocusListenerForInput(view?.findViewById<EMEditText>(R.id.txtDescription)!!, maxDescLength)
        txtDescription?.addTextChangedListener(getTextWatcherForInput(maxDescLength, Callback { checkFieldsValid() }))

        // setup auto complete view
        val tagControl = view?.findViewById<AutoCompleteTagControl>(R.id.tagControl)
        tagControl?.setTxtLabel("Recipients")

        val storedPrSettings = formSettings.getPRSettings()
        if (storedPrSettings != null) {
            val recipientSettings = storedPrSettings.recipient
            if (recipientSettings != null) {
                // A null maximum leaves the tag control with its own selection limit.
                val max = recipientSettings.maximum
                if (max != null)
                    view?.findViewById<AutoCompleteTagControl>(R.id.tagControl)?.setMaxSelectionAmount(max)
            }
        }

        // After a recipient is chosen, the form is revalidated and that user's picture replaces
        // the add-photo button as the post icon. Each new selection overwrites any icon picked
        // earlier.
        tagControl?.setItemClickCallback(Callback { o ->
            checkFieldsValid()

            val item = o as AutoCompleteItem

            val btnAddPhoto = view?.findViewById<AddPhotoButton>(R.id.btnAddPhoto)
            btnAddPhoto?.visibility = View.GONE

            val photoContainer = view?.findViewById<RelativeLayout>(R.id.photoContainer)
            photoContainer?.visibility = View.VISIBLE

            selectedItemUrl = item.imageUrl

            Glide.with(activity)
                    .load(item.imageUrl)
                    .centerCrop()
                    .placeholder(R.drawable.gallery_icon)
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(view?.findViewById<ImageView>(R.id.ivPhoto)!!)
        })


        tagControl?.setSearchTermEnteredCallback(object : SearchCallback{
            override fun search(searchTerm: String, callback: Callback) {
                // When api is null nothing runs, and the suggestion callback is never called. The
                // search runs on a new thread, and results are delivered on the main thread
                // because the callback updates the suggestion UI.
                val res = api?.userSearch(searchTerm, 0, 20)
                res?.subscribeOn(Schedulers.newThread())
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribe(object : Observer<UserSearchRes>{
                            override fun onSubscribe(d: Disposable) {
                                Timber.d("onSubscribe: ")
                            }

                            override fun onNext(userSearchRes: UserSearchRes) {
                                Timber.d("onNext: " + userSearchRes.toString())

                                val userList = userSearchRes.searchUsers
                                val items = ArrayList<AutoCompleteItem>()

                                // leave the current user out of the suggestions
                                for(user in userList){
                                    // Leaves the signed-in user out of the suggestions by
                                    // comparing user ids.
                                    if(user.id != BIAppState.getInstance().currUser.userId)
                                        items.add(AutoCompleteItem(user.id, user.userDisplayName, user.dropDownText, user.profilePictureUrl))
                                }

                                callback.callback(items)
                            }

                            // Errors are only printed, and the callback is not called, so the
                            // suggestions stay as they were.
                            override fun onError(e: Throwable) {
                                e.printStackTrace()
                            }

                            override fun onComplete() {
                                Timber.d("onComplete: ")
                            }
                        })

            }
        })

        // After a recipient is removed, the icon falls back to the picture of the last entry in
        // selectedItems. With no recipients left, the add-photo button comes back and the photo
        // container is hidden.
        tagControl?.setItemDeleteCallback(Callback {
            checkFieldsValid()

            val selectedItems = view?.findViewById<AutoCompleteTagControl>(R.id.tagControl)?.selectedItems
            if (selectedItems != null && selectedItems.size > 0) {
                val autoCompleteItem = selectedItems.get(selectedItems.size-1)
                selectedItemUrl = autoCompleteItem.imageUrl

                Glide.with(activity)
                        .load(selectedItemUrl)
                        .centerCrop()
                        .placeholder(R.drawable.gallery_icon)
                        .crossFade()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(view.findViewById<ImageView>(R.id.ivPhoto)!!)
            } else {
                val btnAddPhoto = view.findViewById<AddPhotoButton>(R.id.btnAddPhoto)
                btnAddPhoto?.visibility = View.VISIBLE

                val photoContainer = view.findViewById<RelativeLayout>(R.id.photoContainer)
                photoContainer?.visibility = View.GONE
            }
        })

        //dispatch touch events to child elements.
        dispatchTouchEvent = object : DispatchTouchEvent {
            override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
                return false
            }
        }

        val bgVeil = view?.findViewById<View>(R.id.bgVeil)
        // Returning true consumes every touch on the veil, so touches do not reach the views
        // behind the modal.
        bgVeil?.setOnTouchListener { _, _ -> true }

        // Fills the form immediately when the caller set a request. In edit mode the fetched post
        // fills it again once it arrives.
        if (peerRecRequest != null) {
            prepopViews()
        }

        // The fetch needs both Editing mode and a postId. Either one alone does nothing.
        if (mode == FormMode.Editing && postId != null) {
            getPostById()
        }
    }

    /**
     * Fills title, description, icon, body image and recipients from peerRecRequest. It is called
     * from onViewCreated and again after the fetched post has been mapped by setModel. The body
     * image is shown only when a full-size URL exists.
     */
    private fun prepopViews() {
        if (peerRecRequest != null) {
            val txtTitle = view!!.findViewById<EMEditText>(R.id.txtTitle)
            txtTitle?.setText(peerRecRequest!!.title)

            val txtDescription = view!!.findViewById<EMEditText>(R.id.txtDescription)
            txtDescription?.setText(peerRecRequest!!.description)

            val btnAddPhoto = view!!.findViewById<AddPhotoButton>(R.id.btnAddPhoto)
            btnAddPhoto?.visibility = View.GONE

            val photoContainer = view!!.findViewById<RelativeLayout>(R.id.photoContainer)
            photoContainer?.visibility = View.VISIBLE

            Glide.with(activity)
                    .load(peerRecRequest!!.imageUrl)
                    .centerCrop()
                    .placeholder(R.drawable.gallery_icon)
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(view!!.findViewById<ImageView>(R.id.ivPhoto)!!)

            // UI for body photo
            if (peerRecRequest!!.Media != null) {
                if(peerRecRequest!!.Media?.ImageUrlFullSize != null){

                    val bodyPhotoContainer = view?.findViewById<FrameLayout>(R.id.bodyPhotoContainer)
                    bodyPhotoContainer?.visibility = View.VISIBLE

                    Glide.with(activity)
                            .load(peerRecRequest!!.Media?.ImageUrlFullSize!!)
                            .fitCenter()
                            .placeholder(R.drawable.gallery_icon)
                            .crossFade()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(view?.findViewById<ImageView>(R.id.ivBodyPhoto)!!)
                }
            }

            Log.d(BIBaseFragment.TAG, "onCreateView: peerRecRequest.recipients: " + peerRecRequest!!.recipients.size)
            // Recipients come from recipientModels, the user entities, not from the id list in
            // recipients.
            view!!.findViewById<AutoCompleteTagControl>(R.id.tagControl)?.setSelectedItems(getAutoCompleteItemsForPeerList(peerRecRequest!!.recipientModels), true)
        }
    }

    /**
     * The activity indicator is shown on subscribe and hidden on complete, on error or on dispose.
     * The dispose hook uses a safe cast, so it does nothing when the fragment no longer has a
     * BIActivity.
     */
    private fun getPostById() {
        api
                ?.getPost(postId)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.doOnSubscribe { (activity as BIActivity).showActivityIndicator() }
                ?.doOnComplete { (activity as BIActivity).hideActivityIndicator() }
                ?.doOnError { (activity as BIActivity).hideActivityIndicator() }
                ?.doOnDispose { (activity as? BIActivity)?.hideActivityIndicator() }
                ?.subscribe(object : Observer<PostRecognitionRes> {
                    override fun onSubscribe(d: Disposable) {
                        // Saved so onDestroyView can cancel the request.
                        getPostDisposable = d
                    }

                    override fun onNext(postRecognitionRes: PostRecognitionRes) {
                        // Maps the post into peerRecRequest first, because prepopViews reads only
                        // from that request.
                        this@PostRecognitionModalFragment.setModel(postRecognitionRes.post)

                        prepopViews()
                    }

                    override fun onError(e: Throwable) {

                    }

                    override fun onComplete() {

                    }
                })
    }

    /**
     * The recipients list must be non-null. displayName fills both the label and the dropdown
     * text, whereas search results use dropDownText for the second.
     */
    private fun getAutoCompleteItemsForPeerList(recipients: List<BaseUserModel>?): List<AutoCompleteItem> {
        val items = ArrayList<AutoCompleteItem>()
        for (m in recipients!!)
            items.add(AutoCompleteItem(m.id, m.displayName, m.displayName, m.profilePictureUrl))

        return items
    }

    /**
     * Next is enabled only when the title and description are non-empty and at least one recipient
     * is selected. For example, title "Thanks", an empty description and one recipient gives
     * false. A title of one space counts as filled.
     */
    private fun checkFieldsValid() {
        val txtTitle = view!!.findViewById<EMEditText>(R.id.txtTitle)?.`val`()
        val txtDesc = view!!.findViewById<EMEditText>(R.id.txtDescription)?.`val`()
        val userIds = view!!.findViewById<AutoCompleteTagControl>(R.id.tagControl)!!.selectedItems.size > 0

        val buttonEnabled = txtTitle != null && txtTitle != "" && txtDesc != null && txtDesc != ""  && userIds

        // The toolbar is rebuilt only on an actual change, not on every keystroke.
        if (nextBtnEnabled != buttonEnabled) {
            nextBtnEnabled = buttonEnabled
            setupActionBar()
        }
    }


    /**
     * Runs each time the modal returns to the front, for example after a picker or the categories
     * modal closes. It restores the action bar and bottom toolbar and clears the photo tap guard.
     */
    override fun onResume() {
        super.onResume()

        showActionBar(true, resources.getColor(R.color.colorPrimary))
        setupActionBar()

        photoTappedAlready = false
        (activity as BIActivity).showBottomToolbar(BottomToolbarOptions(2, 0))
    }

    /**
     * Builds the Cancel and Next buttons; nothing is built when delegate is null. Next's enabled
     * state is read from nextBtnEnabled, so this method must run again whenever that field
     * changes.
     */
    override fun setupActionBar() {
        if (delegate != null) {
            val cancelOnclick = Callback {
                dismiss()
                (activity as BIActivity).hideBottomToolbar()
                (activity as BIActivity).hideKeyboardView()
            }

            // Collects the form into a new request and opens the categories step with it. The
            // current form is not sent anywhere here.
            val nextOnclick = Callback {
                val title = view!!.findViewById<EMEditText>(R.id.txtTitle)!!.`val`()
                val description = view!!.findViewById<EMEditText>(R.id.txtDescription)!!.`val`()
                val recipients = view!!.findViewById<AutoCompleteTagControl>(R.id.tagControl)!!
                var recipientArr: MutableList<String> = ArrayList()
                for (item in recipients.selectedItems) {
                    recipientArr.add(item.id)
                }

                Timber.d("title %s : description %s : UserIds: %s ", title, description, recipientArr)
                val secondModal = PostRecognitionCategoriesModalFragment()
                // Stays empty when no PR settings are loaded.
                var bizId: String = ""
                if (BIAppState.getInstance().formSettings != null && BIAppState.getInstance().formSettings.getPRSettings() != null){
                    bizId = BIAppState.getInstance().formSettings.getPRSettings()!!.id
                }

                // Carries the categories of a prefilled request into the categories step. This is
                // null for a new post.
                val categories = if (peerRecRequest == null) null else peerRecRequest!!.categories
                val imgUrl: String
                // For example, with selectedItemUrl "" and a prefilled request, the request's
                // image is used. With neither, the icon is "".
                if (selectedItemUrl != null && selectedItemUrl != "")
                    imgUrl = selectedItemUrl!!
                else
                    imgUrl = if (peerRecRequest == null) "" else peerRecRequest!!.imageUrl

                val media: PostRecognitionMediaModel?
                if(selectedBodyItemUrl != null && selectedBodyItemUrl != ""){
                    // The same URL is passed as both arguments of the media model.
                    media = PostRecognitionMediaModel(selectedBodyItemUrl!!, selectedBodyItemUrl!!)
                } else {
                    media = null
                }

                // The date is always now, in BIDateUtils' format. In edit mode this replaces the
                // dateDelivered that setModel copied.
                val dateNow = EMDateUtils.formattedStringFromDate(Date(), BIDateUtils.dateFormat)
                val request = PostRecognitionReq(bizId, title, description, dateNow, imgUrl, recipientArr, categories, media)
                // Copying the id keeps the new request pointing at the post being edited.
                if (peerRecRequest != null) {
                    request.id = peerRecRequest!!.id
                }
                secondModal.setPostRecognitionReq(request)
                secondModal.setMode(mode)
                secondModal.setParentFragmentDelegate(parentFragmentDelegate)
                secondModal.setCancelCallback(Callback { (activity as BIActivity).showBottomToolbar(BottomToolbarOptions(2, 0)) })
                (context as BIActivity).showModalView(secondModal, true)

                // Once the next modal is open, Next is disabled. It comes back only when a field
                // change makes checkFieldsValid flip the flag.
                nextBtnEnabled = false
                setupActionBar()
                BIActivity.hideKeyboard(activity)
            }

            val color = resources.getColor(R.color.colorPrimary)

            val leftTBTools = Arrays.asList(
                    TBTool(TBOptions.ToolType.TextBtn, "Cancel", color, cancelOnclick))
            val rightTBTools = Arrays.asList(
                    TBTool(TBOptions.ToolType.TextBtn, "Next", color,  BIAppState.secondaryDisabledColor, nextOnclick, nextBtnEnabled))
            // The title shows "Edit Post" in Editing mode and "Peer Recognition" otherwise.
            val tbOptions = TBOptions(
                    leftTBTools,
                    rightTBTools,
                    R.color.text_color_dk_gray,
                    R.color.list_bg,
                    if (mode == FormMode.Editing) "Edit Post" else "Peer Recognition")

            titleBarSetupForModal(view!!.findViewById(R.id.toolbar), tbOptions)
        }
    }

    /**
     * Works like Cancel, except that the keyboard is not hidden.
     */
    override fun onBackPressed() {
        dismiss()
        (activity as BIActivity).hideBottomToolbar()
    }

    override fun onDestroyView() {
        // Disposing before super stops a pending fetch from calling prepopViews on a view that has
        // been destroyed.
        getPostDisposable?.dispose()
        getPostDisposable = null
        super.onDestroyView()
    }

    /**
     * Picker delegate callback for the body image. It stores the URL for Next and shows it,
     * skipping both the memory and the disk cache.
     */
    override fun setBodyImageUrl(imageUrl: String) {
        selectedBodyItemUrl = imageUrl
        Timber.d("imageUrl: " + imageUrl)

        val bodyPhotoContainer = view?.findViewById<FrameLayout>(R.id.bodyPhotoContainer)!!
        bodyPhotoContainer.visibility = View.VISIBLE

        Glide.with(activity)
                .load(imageUrl)
                .fitCenter()
                .placeholder(R.drawable.gallery_icon)
                .crossFade()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(view?.findViewById<ImageView>(R.id.ivBodyPhoto)!!)
    }

    /**
     * Picker delegate callback for the icon. The URL is always stored, but the views change only
     * when ivPhoto is found.
     */
    override fun setIconImageUrl(imageUrl: String) {
        selectedItemUrl = imageUrl
        val ivPhoto = view?.findViewById<ImageView>(R.id.ivPhoto)

        if(ivPhoto != null){
            Timber.d("imageUrl: " + imageUrl)

                val btnAddPhoto = view?.findViewById<AddPhotoButton>(R.id.btnAddPhoto)!!
                btnAddPhoto.visibility = View.GONE

                val photoContainer = view?.findViewById<RelativeLayout>(R.id.photoContainer)!!
                photoContainer.visibility = View.VISIBLE

                Glide.with(activity)
                        .load(imageUrl)
                        .centerCrop()
                        .placeholder(R.drawable.gallery_icon)
                        .crossFade()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(view?.findViewById<ImageView>(R.id.ivPhoto)!!)
        }
    }

    /**
     * Must be called before the view is created to drive the edit fetch. setupActionBar also reads
     * the mode for the toolbar title.
     */
    fun setMode(mode: FormMode) {
        this.mode = mode
    }

    /**
     * Maps a fetched post into peerRecRequest: recipient ids and user entities, category ids,
     * title, description, dateDelivered and the image. bizId comes from the PR settings, or is
     * empty when none are loaded.
     */
    fun setModel(model: PeerRecognitionPost){
        // map to request
        var bizId: String = ""
        if (BIAppState.getInstance().formSettings != null && BIAppState.getInstance().formSettings.getPRSettings() != null){
            bizId = BIAppState.getInstance().formSettings.getPRSettings()!!.id
        }

        val recipients = ArrayList<String>()
        val recEntities = ArrayList<BaseUserModel>()
        for(rec in model.recipients){
            recipients.add(rec.postRecipient.id)
            recEntities.add(rec.postRecipient)
        }

        val categories = ArrayList<String>()
        for(category in model.categories){
            categories.add(category.id)
        }

        var media: PostRecognitionMediaModel? = null
        // Media is kept only when both the full-size and the thumbnail URLs are present; otherwise
        // it stays null.
        if(model.media != null && model.media.imageUrlFullSize != null && model.media.imageUrlThumbnail != null){
            media = model.media.ToPostRecognitionMediaModel()
        }

        // The recipient entities are passed alongside the ids, since prepopViews builds the tag
        // items from those entities.
        peerRecRequest = PostRecognitionReq(bizId, model.title, model.description, model.dateDelivered, model.imageUrl,
                recipients, recEntities, categories, media)
        peerRecRequest!!.id = model.id
    }

    /**
     * The stored id is used only when the mode is Editing at the time the view is created.
     */
    fun setPostId(postId: String){
        this.postId = postId
    }
}
