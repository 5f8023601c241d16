/*
 * Shows a profile screen for either the signed-in user or another user, depending on mode and
 * userId, which are set before the view is created. onViewCreated settles mode and userId and then
 * calls setupProfile. setupProfile sends two requests to BIDataService: the ProfileRes answer
 * fills the stats and header views, and the ProfileAttributeRes answer chooses which action
 * container to show, rebuilds the tab pager and can redraw the toolbar. Scroll callbacks from the
 * active tab's list collapse or expand the header by animating its top margin, using a height
 * measured once by a global layout listener. A new profile image can come from a picker or the
 * camera; it is compressed, uploaded, and then setupProfile runs again.
 */
package com.fenlavo.brandintegrity.fragments.profile

import android.Manifest
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.provider.MediaStore
import android.support.design.widget.TabLayout
import android.support.v4.view.GestureDetectorCompat
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import butterknife.ButterKnife

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.fenlavo.brandintegrity.activities.BIActivity
import com.fenlavo.brandintegrity.comms.BIAppState
import com.fenlavo.brandintegrity.comms.BIDataService
import com.fenlavo.brandintegrity.comms.BIWebService
import com.fenlavo.brandintegrity.comms.utils.ImageFilePath
import com.fenlavo.brandintegrity.comms.utils.PermissionsUtil
import com.fenlavo.brandintegrity.fragments.base.BIBaseFragment
import com.fenlavo.brandintegrity.fragments.base.FragmentBecameVisibleInterface
import com.fenlavo.brandintegrity.fragments.recognition.PostRecognitionModalFragment
import com.fenlavo.brandintegrity.fragments.redeem.RedeemFragment
import com.fenlavo.brandintegrity.models.BaseUserModel
import com.fenlavo.brandintegrity.models.FormRequestPair
import com.fenlavo.brandintegrity.models.request.PostRecognitionReq
import com.fenlavo.brandintegrity.models.response.ProfileAttributeRes
import com.fenlavo.brandintegrity.models.response.ProfileRes
import com.fenlavo.brandintegrity.models.toolbar.TBOptions
import com.fenlavo.brandintegrity.models.toolbar.TBTool
import com.fenlavo.brandintegrity.widgets.OnSwipeListener
import com.fenlavo.brandintegrity.widgets.StatsBlock
import com.fenlavo.brandintegrity.widgets.tabs.NoSwipeSizeableViewPager
import com.fenlavo.brandintegrity.widgets.tabs.profile.BIProfileTabLayout
import com.fenlavo.brandintegrity.widgets.tabs.profile.ProfileSectionsPagerAdapter
import com.fenlavo.brandintegrityandroid.R
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.models.FileType
import com.fenlavo.emoba.utils.EMAppDetailUtils
import com.fenlavo.emoba.utils.EMDrawingUtils
import com.fenlavo.emoba.widgets.controls.EMButton
import com.fenlavo.emoba.widgets.controls.EMTextView
import com.github.ksoichiro.android.observablescrollview.ObservableListView
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks
import com.github.ksoichiro.android.observablescrollview.ScrollState
import com.github.ksoichiro.android.observablescrollview.Scrollable
import com.iceteck.silicompressorr.SiliCompressor
import com.marvinlabs.intents.MediaIntents

import java.io.File

import timber.log.Timber

import xyz.belvi.intentmanip.IntentUtils.IntentCallBack.ResolvedIntentListener
import xyz.belvi.intentmanip.IntentUtils.ManipUtils
import xyz.belvi.intentmanip.IntentUtils.MergeIntent
import xyz.belvi.intentmanip.IntentUtils.Models.ResolveIntent
import xyz.belvi.intentmanip.LaunchIntent

/**
 * Implements FragmentBecameVisibleInterface, so whoever hosts it can tell it when it is shown;
 * fragmentBecameVisible then shows the action bar in colorPrimary.
 */
class ProfileFragment : BIBaseFragment(), FragmentBecameVisibleInterface {


    /**
     * Defaults to MyProfile. onViewCreated replaces userId with the current user's id when the
     * mode is MyProfile, and forces MyProfile when userId equals the current user's id, so a
     * UserProfile opened on one's own id still acts as MyProfile.
     */
    var mode =  ProfileMode.MyProfile
    /**
     * A tab index to select the next time tabs are set up or reset. It is cleared after one use;
     * while the tabs are not built yet it is kept for setupTabs.
     */
    var pendingTab: Int? = null
    /**
     * The tab page that currently receives the scroll callbacks and the swipe touch listener.
     * setupTabs sets it to page 0 and onPageSelected replaces it; the casts assume it is a
     * BIBaseProfileTabFragment.
     */
    var activeFragment: Scrollable? = null
    /**
     * Sent with both data requests in setupProfile; for MyProfile it is filled in onViewCreated.
     */
    var userId: String? = null
    /**
     * Filled by the attributes response; it feeds the toolbar title and the recognize button, and
     * it is handed to the settings fragment.
     */
    var userData : ProfileAttributeRes? = null
    /**
     * Filled by the basic profile response; the recognize button acts only when both this and
     * userData are present, that is, after both requests have answered.
     */
    var basicProfileData : ProfileRes? = null
    /**
     * Layout params of topProfileContainer, fetched again each time a touch ends. The animator
     * writes into this same object and assigns it back to the view. It stays null until the first
     * touch ends, so both visibility checks return false before then.
     */
    private var collapsingToolbarLayoutParams: ViewGroup.MarginLayoutParams? = null
    /**
     * Becomes true when the last list row's bottom lines up with the list's visible bottom; after
     * that, a STOP scroll state expands the header.
     */
    internal var bottomreached: Boolean = false

    /**
     * Header height plus 6dp, and 0 until the first layout pass. For example, a 300px header at
     * density 2 gives 312, and hideToolbar then animates the top margin to -312.
     */
    private var offsetHeaderHeight = 0

    enum class ProfileMode{
        MyProfile,
        UserProfile
    }

    private var mSectionsPagerAdapter: ProfileSectionsPagerAdapter? = null

    /**
     * Counts as hidden only when the margin equals -offsetHeaderHeight exactly, so a header
     * stopped partway through an animation is neither hidden nor shown, and no scroll direction
     * moves it.
     */
    private fun circleGraphIsHidden(): Boolean {
        Log.d("IS HIDDEN", (collapsingToolbarLayoutParams != null && collapsingToolbarLayoutParams!!.topMargin == -offsetHeaderHeight).toString() + " -> is hidden")
        return collapsingToolbarLayoutParams != null && collapsingToolbarLayoutParams!!.topMargin == -offsetHeaderHeight
    }


    private fun circleGraphIsShown(): Boolean {
        return collapsingToolbarLayoutParams != null && collapsingToolbarLayoutParams!!.topMargin == 0
    }

    /**
     * The name is fixed, so each capture overwrites the same file; onActivityResult rebuilds the
     * same path to read the photo back, because the capture result carries no data.
     */
    internal val cameraImageFileName = "BI_image.jpg"


    /**
     * Removes itself on the first layout pass that finds the container, so the header height is
     * measured only once. It is registered in onViewCreated after setupProfile has been called.
     */
    val globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (view!!.findViewById<LinearLayout>(R.id.topProfileContainer) != null) {
                view!!.findViewById<LinearLayout>(R.id.topProfileContainer).viewTreeObserver.removeOnGlobalLayoutListener(this)
                offsetHeaderHeight = view!!.findViewById<LinearLayout>(R.id.topProfileContainer).height + EMDrawingUtils.dpToPx(activity, 6)
            }
        }

    }

    /**
     * Attached to whichever tab page is active, in setupTabs and in onPageSelected, so the header
     * follows the list the user is scrolling.
     */
    internal var observableScrollViewCallbacks: ObservableScrollViewCallbacks = object : ObservableScrollViewCallbacks {
        override fun onScrollChanged(scrollY: Int, firstScroll: Boolean, dragging: Boolean) {

            // remember when the list has been scrolled to its very bottom
            if (view!!.findViewById<ObservableListView>(R.id.listView).getChildAt(view!!.findViewById<ObservableListView>(R.id.listView).childCount - 1) != null) {
                // The bottom is reached when lastChild.bottom - (height + scrollY) is 0. For
                // example, a bottom of 1200 with a height of 800 and a scrollY of 400 gives 0.
                if (view!!.findViewById<ObservableListView>(R.id.listView).getChildAt(view!!.findViewById<ObservableListView>(R.id.listView).childCount - 1).bottom - (view!!.findViewById<ObservableListView>(R.id.listView).height + view!!.findViewById<ObservableListView>(R.id.listView).scrollY) == 0) {
                    bottomreached = true
                }
            }
        }

        override fun onDownMotionEvent() {}

        // When a finger lifts: scrolling UP collapses the header only if it is fully shown, DOWN
        // expands it only if it is fully hidden, and STOP expands it only once the bottom has been
        // reached.
        override fun onUpOrCancelMotionEvent(scrollState: ScrollState?) {
            // Fetching the params on every release means the checks and the animator always work
            // on the view's current params object.
            collapsingToolbarLayoutParams = view!!.findViewById<LinearLayout>(R.id.topProfileContainer).layoutParams as ViewGroup.MarginLayoutParams

            if (scrollState == ScrollState.UP) {
                if (circleGraphIsShown()) {
                    hideToolbar()
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (circleGraphIsHidden()) {
                    showToolbar()
                }
            } else if (scrollState == ScrollState.STOP) {
                if (bottomreached) {
                    showToolbar()
                }
            }
        }
    }

    private fun showToolbar() {
        moveProfileHeader(0)
    }


    private fun hideToolbar() {
        moveProfileHeader(-offsetHeaderHeight)
    }

    /**
     * Returns early if the margin is already at the target. Otherwise it animates from the current
     * top margin to the target over 200ms. The caller must have set collapsingToolbarLayoutParams
     * already, which onUpOrCancelMotionEvent does before calling showToolbar or hideToolbar.
     */
    private fun moveProfileHeader(targetValue: Int) {

        if (collapsingToolbarLayoutParams != null) {
            if (targetValue == collapsingToolbarLayoutParams!!.topMargin) {
                return
            }
        }

        val valueAnimator = ValueAnimator.ofFloat(collapsingToolbarLayoutParams!!.topMargin.toFloat(), targetValue.toFloat())
                .setDuration(200L)
        valueAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val value = animation.animatedValue as Float

                if (collapsingToolbarLayoutParams != null) {
                    collapsingToolbarLayoutParams!!.topMargin = value.toInt()
                }

                // Assigning the params back through setLayoutParams makes the view lay itself out
                // again; changing the margin field alone would not move the header.
                view!!.findViewById<LinearLayout>(R.id.topProfileContainer).layoutParams = collapsingToolbarLayoutParams
            }
        })
        valueAnimator.start()
    }


    /**
     * Merges a select-picture intent with a take-picture intent that writes to the fixed camera
     * file, then lists all the apps that handle them in a bottom sheet. The same callback runs
     * when the profile icon is tapped in MyProfile mode and is passed to ProfileSettingsFragment.
     */
    internal var gallerySelectionCallback: Callback = object : Callback {
        override fun callback(param: Any?) {

            val intents = MergeIntent.mergeIntents(activity,
                    MediaIntents.newSelectPictureIntent(),
                    MediaIntents.newTakePictureIntent(EMAppDetailUtils.getBaseFileDirectory(activity, FileType.Image) + File.separator + cameraImageFileName)
                    )


            LaunchIntent.withButtomSheetAsList<ResolveIntent>(
                    activity, intents, "Select Photo using", object : ResolvedIntentListener<ResolveIntent> {
                override fun onIntentSelected(resolvedIntent: ResolveIntent) {

                    // The chosen intent's action picks the request code that onActivityResult
                    // later branches on: ACTION_PICK uses GALLERY_PICTURE and ACTION_IMAGE_CAPTURE
                    // uses CAMERA_REQUEST. Any other action launches nothing.
                    if (resolvedIntent.getIntent().action == Intent.ACTION_PICK) {
                        startActivityForResult(ManipUtils.getLaunchableIntent(resolvedIntent), BIActivity.GALLERY_PICTURE)
                    }else if (resolvedIntent.getIntent().action == MediaStore.ACTION_IMAGE_CAPTURE) {
                        // The StrictMode step and the camera launch both run inside the callback
                        // given to PermissionsUtil.checkPermission, so neither happens unless that
                        // callback is called.
                        PermissionsUtil.checkPermission(activity, Manifest.permission.CAMERA, object : Callback {
                            override fun callback(param: Any?) {

                                // allow a file:// uri to be handed to the camera app
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    try {
                                        val m = StrictMode::class.java.getMethod("disableDeathOnFileUriExposure")
                                        m.invoke(null)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }

                                }

                                try {
                                    startActivityForResult(ManipUtils.getLaunchableIntent(resolvedIntent), BIActivity.CAMERA_REQUEST)
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }

                            }
                        })

                    }

                }
            })

        }

    }

    /**
     * Only RESULT_OK results are handled. A camera result is read from the fixed file path, and a
     * gallery result's content uri is turned into a file path by ImageFilePath. Both paths end in
     * uploadProfileImage.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == BIActivity.CAMERA_REQUEST) {

                uploadProfileImage(EMAppDetailUtils.getBaseFileDirectory(activity, FileType.Image) + File.separator + cameraImageFileName)

            } else if (requestCode == BIActivity.GALLERY_PICTURE) {

                // Assumes a gallery result always carries an intent with a data uri.
                val realPath = ImageFilePath.getPath(activity, imageReturnedIntent!!.data)

                uploadProfileImage(realPath)

            }
        }
    }

    // upload image to server
    private fun uploadProfileImage(path: String) {
        //first compress image

        val compressedImagePath = SiliCompressor.with(activity).compress(
                File(path).absolutePath,
                File(EMAppDetailUtils.getBaseFileDirectory(activity, FileType.Image)!!))

        // SiliCompressor writes a compressed copy into the base image directory and returns its
        // path; that copy, not the original, is what gets uploaded.
        val compressedImage = File(compressedImagePath)

        // Posts the file as the form field "image" to the profile image endpoint. The callback
        // logs the response and calls setupProfile, which reloads the header so the new picture
        // appears.
        BIWebService.get(activity).uploadImage(FormRequestPair(compressedImage.name, compressedImage.absolutePath), "v2/Profile/UpdateProfileImage", "image", false, object : Callback {
            override fun callback(o: Any?) {

                Log.d(TAG, "PROFILE_UPDATE_PROFILE_IMAGE: " + compressedImage.name + "  :  " + o)
                setupProfile()
            }
        })

    }

    /**
     * Builds the toolbar. The post icon is always on the right; the left side gets the gear for
     * MyProfile and a back button otherwise. The title is "My Profile", or "<firstName>'s Profile"
     * once userData has loaded (firstName "Sam" gives "Sam's Profile"), or "Profile" before that.
     */
    internal var setupActionBar: Callback = object : Callback {
        override fun callback(param: Any?) {





            val settingsItem = TBTool(TBOptions.ToolType.GearIcon, object : Callback {
                override fun callback(param: Any?) {
                    // The settings fragment gets the same gallery callback, the loaded userData
                    // and a reference back to this fragment, so editing there can open the same
                    // picker.
                    val fme = ProfileSettingsFragment()
                    fme.gallerySelectionCallback = gallerySelectionCallback
                    fme.userData = userData
                    fme.profile = this@ProfileFragment
                    fme.type = ProfileSettingsFragment.SettingsFragmentType.EditProfile

                    (context as BIActivity).showModalView(fme, true)
                }
            })

            val backItem = TBTool(TBOptions.ToolType.BackBtn, object : Callback {
                override fun callback(param: Any?) {
                    if (activity != null) {
                        (activity as BIActivity).hideKeyboardView()

                        // After going back, if at most one back stack entry is left, the
                        // activity's active tab fragment redraws its own toolbar in place of this
                        // one.
                        delegate?.requestViewBack()

                        if(activity!!.supportFragmentManager.backStackEntryCount <= 1){
                            (activity as BIActivity).activeTabFragment!!.setupActionBar()
                        }
                    }
                }
            })

            val postItem = TBTool(TBOptions.ToolType.PostIcon, object : Callback {
                override fun callback(param: Any?) {
                    if (activity != null) {
                        showPostPicker()
                    }
                }
            })
            val rightArr = mutableListOf<TBTool>()
            val leftArr = mutableListOf<TBTool>()

            rightArr.add(postItem)

            if (mode == ProfileMode.MyProfile) {
                leftArr.add(settingsItem)
            }
            else {
                leftArr.add(backItem)
            }

            delegate?.titleBarSetup(TBOptions(
                    leftArr,
                    rightArr,
                    com.brandintegrity.R.color.white,
                    com.brandintegrity.R.color.colorPrimary,
                    if(mode ==  ProfileMode.MyProfile) "My Profile" else (if(userData == null) "Profile" else "${userData!!.firstName.Value}'s Profile" )
            ))
        }
    }

    /**
     * Runs only when a delegate is attached, because the callback delivers the toolbar through
     * delegate.
     */
    override fun setupActionBar() {
        if(delegate != null){
            setupActionBar.callback(null)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(com.brandintegrity.R.layout.fragment_profile, container, false)

        ButterKnife.bind(this, v)


        return v
    }

    /**
     * mode and userId must be settled before setupProfile, because both requests send userId and
     * the responses branch on mode. The layout listener is added afterwards so the header height
     * is measured on its first layout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        if(mode ==  ProfileMode.MyProfile){
            userId = BIAppState.getInstance().currUser.userId
        }

        if(userId == BIAppState.getInstance().currUser.userId){
            mode =  ProfileMode.MyProfile
        }


        setupProfile()

        view.findViewById<LinearLayout>(R.id.topProfileContainer).viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)

    }

    /**
     * The listener normally removes itself after measuring; this removes it in case no layout pass
     * has happened yet. The view may already be gone at this point, so each lookup is checked
     * first.
     */
    override fun onDestroy() {

        if (view?.findViewById<LinearLayout>(R.id.topProfileContainer) != null) {
            if (view!!.findViewById<LinearLayout>(R.id.topProfileContainer).viewTreeObserver != null && globalLayoutListener != null) {
                view!!.findViewById<LinearLayout>(R.id.topProfileContainer).viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
            }
        }

        super.onDestroy()
    }

    @SuppressLint("SetTextI18n")
    fun setupProfile(){
        // The two requests run independently, and either answer may come first. Each callback
        // ignores a null or wrongly typed param. Views are looked up with view?., so an answer
        // that arrives after the view is destroyed still updates the fields but no views.
        BIDataService.get(activity!!.applicationContext).getProfile(getApi(), userId, object : Callback {
            override fun callback(param: Any?) {
                val profileData = param

                if (profileData != null) {

                    if (profileData !is ProfileRes) {
                        return
                    }

                    // Stored before the views are filled, so the recognize button and later image
                    // reloads can read it.
                    basicProfileData = profileData

                    if(view?.findViewById<StatsBlock>(R.id.sbPosts) != null){
                        view?.findViewById<StatsBlock>(R.id.sbPosts)?.setValue(basicProfileData!!.PostsWritten)
                    }

                    if(view?.findViewById<StatsBlock>(R.id.sbComments) != null){
                        view?.findViewById<StatsBlock>(R.id.sbComments)?.setValue(basicProfileData!!.CommentsWritten)
                    }
                    if(view?.findViewById<StatsBlock>(R.id.sbLikes) != null){
                        view?.findViewById<StatsBlock>(R.id.sbLikes)?.setValue(basicProfileData!!.PostsLiked)
                    }
                    if(view?.findViewById<StatsBlock>(R.id.sbShares) != null){
                        view?.findViewById<StatsBlock>(R.id.sbShares)?.setValue(basicProfileData!!.PostsShared)
                    }
                    if(view?.findViewById<StatsBlock>(R.id.sbRecognitions) != null){
                        view?.findViewById<StatsBlock>(R.id.sbRecognitions)?.setValue(basicProfileData!!.PostsReceived)
                    }


                    if(view?.findViewById<EMTextView>(R.id.txtPointsToRedeem) != null){
                        view!!.findViewById<EMTextView>(R.id.txtPointsToRedeem).text = basicProfileData!!.RedeemablePoints
                    }
                    if(view?.findViewById<EMTextView>(R.id.txtUserName) != null){
                        view!!.findViewById<EMTextView>(R.id.txtUserName).text = basicProfileData!!.DisplayName
                    }
                    if(view?.findViewById<EMTextView>(R.id.txtTitle) != null){
                        view!!.findViewById<EMTextView>(R.id.txtTitle).text = basicProfileData!!.SubtitleAttribute
                    }
                    if(view?.findViewById<EMTextView>(R.id.txtPoints) != null){
                        view?.findViewById<EMTextView>(R.id.txtPoints)?.text = basicProfileData!!.LifetimePoints
                    }
                    if (basicProfileData != null && view?.findViewById<ImageView>(R.id.ivProfileIcon) != null) {
                        // Loads the image with disk caching of both the source and the result,
                        // cropped to fill the round icon view.
                        Glide.with(context).
                                load(basicProfileData!!.ProfileImageUrl)
                                .centerCrop().crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).into(view?.findViewById<ImageView>(R.id.ivProfileIcon))
                    }


                    // Only the signed-in user's own icon opens the photo picker; on other profiles
                    // the icon gets no click listener.
                    if (mode == ProfileMode.MyProfile) {
                        view?.findViewById<ImageView>(R.id.ivProfileIcon)?.setOnClickListener(object : View.OnClickListener {


                            override fun onClick(view: View) {
                                gallerySelectionCallback.callback(null)
                            }
                        })
                    }



                }
            }
        })

        BIDataService.get(activity!!.applicationContext).getProfileAttributes(getApi(), userId, object : Callback {
            override fun callback(param: Any?) {
                val profileData = param

                if (profileData != null) {

                    if (profileData !is ProfileAttributeRes) {
                        return
                    }

                    // Stored before the containers are chosen, because the toolbar title and the
                    // recognize button text both read firstName from it.
                    userData = profileData


                    // Both containers are hidden first, so a repeat call, such as after an image
                    // upload, never leaves both showing.
                    view?.findViewById<LinearLayout>(R.id.containerUserProfile)?.visibility = View.GONE
                    view?.findViewById<RelativeLayout>(R.id.containerMyProfile)?.visibility = View.GONE


                    when (mode) {
                        ProfileMode.MyProfile -> {
                            view?.findViewById<RelativeLayout>(R.id.containerMyProfile)?.visibility = View.VISIBLE

                            // The catalog button swaps in a RedeemFragment through the activity.
                            view?.findViewById<EMButton>(R.id.btnViewCatalog)?.setOnClickListener(object : View.OnClickListener {

                                override fun onClick(view: View) {

                                    val pendingFragment = RedeemFragment()
                                    (context as BIActivity).requestFragmentChange(pendingFragment, false)

                                }
                            })
                        }
                        ProfileMode.UserProfile -> {
                            // Hides the edit badge on the icon, since another user's photo cannot
                            // be changed from here.
                            view?.findViewById<ImageView>(R.id.ivProfileIconEditIcon)?.visibility = View.GONE
                            view?.findViewById<LinearLayout>(R.id.containerUserProfile)?.visibility = View.VISIBLE

                            // Shows the first name, for example "Recognize Sam".
                            view?.findViewById<EMButton>(R.id.btnRecognize)?.text = "Recognize ${userData!!.firstName.Value}"

                            view?.findViewById<EMButton>(R.id.btnRecognize)?.setOnClickListener(object : View.OnClickListener {

                                override fun onClick(view: View) {

                                    // Does nothing until both responses have arrived. It then
                                    // builds a recognition request whose only recipient is this
                                    // profile's user, given by display name and by a BaseUserModel
                                    // carrying userId and the image url, and shows it as a modal.
                                    if(basicProfileData != null && userData != null) {

                                        val pendingFragment = PostRecognitionModalFragment()
                                        pendingFragment.peerRecRequest = PostRecognitionReq(
                                                null,
                                                "",
                                                "",
                                                "",
                                                basicProfileData?.ProfileImageUrl!!,
                                                mutableListOf(userData!!.displayName.Value),
                                                mutableListOf(BaseUserModel(userId!!, userData!!.displayName.Value, basicProfileData!!.ProfileImageUrl, null)),
                                                mutableListOf(),
                                                null
                                        )

                                        (context as BIActivity).showModalView(pendingFragment, true)
                                    }

                                }
                            })
                        }
                    }


                    // Runs after every attributes response and builds a new pager adapter each
                    // time.
                    setupTabs()

                    // The toolbar is redrawn only when the fragment manager has back stack
                    // entries; by then userData is set, so the title can include the first name.
                    if(fragmentManager != null && fragmentManager!!.backStackEntryCount > 0) {
                        setupActionBar()
                    }
                }
            }
        })


    }


    private fun onSwipe(direction: OnSwipeListener.Direction?, force : Boolean) {
        val NOSWIPE = 0.0f

        val eventDistance = 20.0f
        val scrollDist = (view!!.findViewById<LinearLayout>(R.id.topProfileContainer).height + eventDistance)

        var newval : Float? = null

        if (direction == OnSwipeListener.Direction.up) {
            if (view!!.findViewById<LinearLayout>(R.id.topProfileContainer).translationY == 0f || force) {
                newval = -(scrollDist)
            }
        }
        if (direction == OnSwipeListener.Direction.down) {
            if (view!!.findViewById<LinearLayout>(R.id.topProfileContainer).translationY == -scrollDist || force) {
                newval = NOSWIPE
            }
        }

        Log.d(TAG, "onSwipe: ${view!!.findViewById<LinearLayout>(R.id.topProfileContainer).translationY}:$newval")

    }

    /**
     * When the pending tab, the tab layout or the view is missing, the elvis return leaves
     * pendingTab set. With no pending tab, tab 0 is selected, which needs the tab layout to exist
     * and to hold at least one tab.
     */
    fun resetTab(){
        if(pendingTab != null) {
            view?.findViewById<BIProfileTabLayout>(R.id.tabsProfile)?.getTabAt(pendingTab!!)?.select() ?: return
            pendingTab = null
        }else{
            view?.findViewById<BIProfileTabLayout>(R.id.tabsProfile)?.getTabAt(0)!!.select()
        }
    }

    /**
     * Turns touch events from the active tab's list into swipe directions. Each one is passed to
     * onSwipe with force false, and OnSwipeListener's own result is returned.
     */
    internal var detector = GestureDetectorCompat(activity, object : OnSwipeListener() {
        override fun onSwipe(direction: Direction): Boolean {

            onSwipe(direction, false)

            return super.onSwipe(direction)
        }
    })

    //TABS
    internal fun setupTabs(){
        // A new adapter on childFragmentManager, with this fragment passed in, replaces any
        // earlier one each time setupTabs runs.
        mSectionsPagerAdapter = ProfileSectionsPagerAdapter(childFragmentManager, this)


        view!!.findViewById<NoSwipeSizeableViewPager>(R.id.containerViewPagerProfile)?.setAdapter(mSectionsPagerAdapter)
        // Linking the tabs is posted to the UI thread's queue, so it runs after the current pass,
        // once the pager already has its adapter.
        view!!.findViewById<BIProfileTabLayout>(R.id.tabsProfile)?.post(object : Runnable {
            override fun run() {
                view!!.findViewById<BIProfileTabLayout>(R.id.tabsProfile)?.setupWithViewPager(view!!.findViewById<NoSwipeSizeableViewPager>(R.id.containerViewPagerProfile))
                view!!.findViewById<BIProfileTabLayout>(R.id.tabsProfile)?.setTabsFromPagerAdapter(mSectionsPagerAdapter!!)

                view!!.findViewById<BIProfileTabLayout>(R.id.tabsProfile)?.setOnTabSelectedListener(object : TabLayout.ViewPagerOnTabSelectedListener(view!!.findViewById<NoSwipeSizeableViewPager>(R.id.containerViewPagerProfile)) {


                    override fun onTabSelected(tab: TabLayout.Tab) {
                        super.onTabSelected(tab)

                        // Each tab's tag holds its custom view, whose icon gets the selected tint.
                        updateSelectedTab(tab.tag as View?, true)

                        var cf = activeFragment as BIBaseProfileTabFragment

                        cf.view!!.findViewById<ObservableListView>(R.id.listView)!!.setOnTouchListener(null)

                    }

                    override fun onTabUnselected(tab: TabLayout.Tab?) {
                        super.onTabUnselected(tab)
                        // Restores the unselected tint on the tab that lost focus.
                        updateSelectedTab(tab!!.tag as View?, false)
                    }

                    override fun onTabReselected(tab: TabLayout.Tab?) {
                        super.onTabReselected(tab)

                        // Reselecting tab 0 clears that page's activity list, redraws it empty,
                        // fetches again from offset 0, and stops the refresh spinner when the
                        // fetch calls back. It assumes tab 0's fragment is a
                        // ProfileSubActivityFragment and that its swipeRefreshLayout exists.
                        if(tab!!.position == 0) {

                            if (activeFragment != null) {
                                val activeFragmentSub = activeFragment as ProfileSubActivityFragment?

                                if (activeFragmentSub != null && activeFragmentSub.swipeRefreshLayout != null) {
                                    activeFragmentSub.items.clear()
                                    if (activeFragmentSub.adapter != null) {
                                        activeFragmentSub.adapter!!.notifyDataSetChanged()
                                    }
                                    activeFragmentSub.fetchActivity(0, object : Callback {
                                        override fun callback(param: Any?) {
                                            if (activeFragmentSub.swipeRefreshLayout != null) {
                                                activeFragmentSub.swipeRefreshLayout!!.isRefreshing = false
                                            }
                                        }
                                    })
                                }
                            }
                        }
                        // Applies the selected tint again, so a reselected tab keeps its
                        // highlight.
                        updateSelectedTab(tab.tag as View?, true)

                    }
                })

                // A pending tab is used once here; otherwise the first tab is selected.
                if(pendingTab != null) {
                    view!!.findViewById<BIProfileTabLayout>(R.id.tabsProfile)?.getTabAt(pendingTab!!)!!.select()
                    pendingTab = null
                }else{
                    view!!.findViewById<BIProfileTabLayout>(R.id.tabsProfile)?.getTabAt(0)!!.select()
                }


            }
        })


        view!!.findViewById<NoSwipeSizeableViewPager>(R.id.containerViewPagerProfile)?.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // This method will be invoked when the current page is scrolled
            }

            // Tells the new page it is visible, makes it the activeFragment, and moves the scroll
            // callbacks and swipe touch listener onto its list, so the header follows the page on
            // screen.
            override fun onPageSelected(position: Int) {
                // This method will be invoked when a new page becomes selected.
                val pagerAdapter = (view!!.findViewById<NoSwipeSizeableViewPager>(R.id.containerViewPagerProfile)!!.adapter as ProfileSectionsPagerAdapter)
                val newlySelectedCurrEventFragment = pagerAdapter.instantiateItem(view!!.findViewById<NoSwipeSizeableViewPager>(R.id.containerViewPagerProfile), position) as FragmentBecameVisibleInterface

                newlySelectedCurrEventFragment.fragmentBecameVisible()

                activeFragment = (newlySelectedCurrEventFragment as Scrollable)

                if (activeFragment != null) {
                    activeFragment!!.setScrollViewCallbacks(observableScrollViewCallbacks)
                }

                //touch listener to detect swipe
                if ((activeFragment as BIBaseProfileTabFragment).view!!.findViewById<ObservableListView>(R.id.listView) != null) {
                    (activeFragment as BIBaseProfileTabFragment).view!!.findViewById<ObservableListView>(R.id.listView)!!.setOnTouchListener(object : View.OnTouchListener {
                        override fun onTouch(v: View, event: MotionEvent): Boolean {
                            return detector.onTouchEvent(event)
                        }
                    })
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
                // Called when the scroll state changes:
                // SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING, SCROLL_STATE_SETTLING
            }
        })

        // The page-change listener only covers pages chosen later, so page 0 gets its scroll
        // callbacks and swipe touch listener here directly.
        val pagerAdapter = view!!.findViewById<NoSwipeSizeableViewPager>(R.id.containerViewPagerProfile)?.adapter
        activeFragment = (pagerAdapter?.instantiateItem(view!!.findViewById<NoSwipeSizeableViewPager>(R.id.containerViewPagerProfile), 0)) as Scrollable

        if (activeFragment != null) {
            activeFragment!!.setScrollViewCallbacks(observableScrollViewCallbacks)
        }

        if ((activeFragment != null) && ((activeFragment as BIBaseProfileTabFragment).view!!.findViewById<ObservableListView>(R.id.listView) != null)) {
            (activeFragment as BIBaseProfileTabFragment).view!!.findViewById<ObservableListView>(R.id.listView)?.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    return detector.onTouchEvent(event)
                }
            })
        }
    }

    /**
     * Tints the tab's icon with the selected or unselected color. Nothing changes when the view is
     * null or the fragment is not attached, since resources need an attached fragment. It returns
     * the view it was given.
     */
    internal fun updateSelectedTab(view: View?, selected: Boolean): View? {
        Timber.d("updateSelectedTab: selected$selected : $view")
        if (view != null && isAdded) {
            var c: Int
            if (selected) {
                c = resources.getColor(com.brandintegrity.R.color.bi_tab_selected)
            } else {
                c = resources.getColor(com.brandintegrity.R.color.bi_tab_unselected)
            }

            (view.findViewById(com.brandintegrity.R.id.imageView) as ImageView).setColorFilter(c)
        }
        return view
    }

    /**
     * Shows the action bar in colorPrimary whenever this fragment is reported as visible.
     */
    override fun fragmentBecameVisible() {
        //this method is called on the tab selection

        showActionBar(true, resources.getColor(com.brandintegrity.R.color.colorPrimary))

    }

}
