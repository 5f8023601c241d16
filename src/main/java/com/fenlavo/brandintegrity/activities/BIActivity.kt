/*
 * The app's single screen. On creation it starts crash reporting and logging, styles the loading
 * indicator and dialogs, and starts a connectivity monitor. It then shows either the tabbed main
 * screen or the activation fragment, depending on the stored login state. Fragments are stacked in
 * several containers: tab pages in the pager, push views, overlays, modal/top views, a dropdown,
 * an input tool and a form toolbar. The showing* flags record which are open, so onBackPressed can
 * close the innermost first. Tab wiring runs in a posted runnable, so tab changes and routes
 * requested earlier are held as pendingTab and as the router's pending route until that runnable
 * applies them.
 */
package com.fenlavo.brandintegrity.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.design.widget.TabLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import butterknife.ButterKnife

import com.brandintegrity.R
import com.crashlytics.android.Crashlytics
import com.fenlavo.brandintegrity.comms.BIAppState
import com.fenlavo.brandintegrity.comms.BIDatabase
import com.fenlavo.brandintegrity.comms.BIRestService
import com.fenlavo.brandintegrity.comms.BIRouter
import com.fenlavo.brandintegrity.comms.BIUtil
import com.fenlavo.brandintegrity.delegates.CameraResponseDelegate
import com.fenlavo.brandintegrity.delegates.GalleryResponseDelegate
import com.fenlavo.brandintegrity.fragments.activity.ActivityFragment
import com.fenlavo.brandintegrity.fragments.base.BIActivityIndicatorFragment
import com.fenlavo.brandintegrity.fragments.base.BIBaseFragment
import com.fenlavo.brandintegrity.fragments.base.FragmentBecameVisibleInterface
import com.fenlavo.brandintegrity.fragments.profile.ProfileFragment
import com.fenlavo.brandintegrity.fragments.profile.ProfileSubActivityFragment
import com.fenlavo.brandintegrity.fragments.security.ActivateFragment
import com.fenlavo.brandintegrity.fragments.tools.CommentInputToolFragment
import com.fenlavo.brandintegrity.fragments.tools.FormInputToolFragment
import com.fenlavo.brandintegrity.models.BottomToolbarOptions
import com.fenlavo.brandintegrity.models.FormSettingsList
import com.fenlavo.brandintegrity.models.response.FormSettingsRes
import com.fenlavo.brandintegrity.models.response.NotificationListRes
import com.fenlavo.brandintegrity.models.toolbar.TBLocation
import com.fenlavo.brandintegrity.models.toolbar.TBOptions
import com.fenlavo.brandintegrity.widgets.tabs.NoSwipeViewPager
import com.fenlavo.brandintegrity.widgets.tabs.main.BITabLayout
import com.fenlavo.brandintegrity.widgets.tabs.main.SectionsPagerAdapter
import com.fenlavo.emoba.delegates.ActivityWithIndicator
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.delegates.EMNetworkConnectivityCallback
import com.fenlavo.emoba.delegates.OnBackPressedListener
import com.fenlavo.emoba.services.EMNetworkConnectivityMonitor
import com.fenlavo.emoba.utils.EMDrawingUtils
import com.fenlavo.emoba.utils.EMIntentUtils
import com.fenlavo.emoba.widgets.controls.EMEditText
import com.fenlavo.emoba.widgets.controls.EMTextView
import com.fenlavo.emoba.widgets.modals.EMDialog
import com.fenlavo.emoba.widgets.modals.enums.EMDialogAnimType
import com.google.gson.Gson

import io.fabric.sdk.android.Fabric
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import me.leolin.shortcutbadger.ShortcutBadger

import timber.log.Timber

/**
 * Besides normal activity duties, this class answers the callbacks that fragments make through
 * BIBaseFragment.FragmentDelegate and ActivityWithIndicator: title bar setup, tab changes,
 * fragment pushes, modals, the loading indicator and access to the shared REST api.
 */
class BIActivity : AppCompatActivity(), BIBaseFragment.FragmentDelegate, ActivityWithIndicator {

    /**
     * Custom title bar view inflated in setupActionBar; it holds the left and right tool
     * containers, the search field and the title text that titleBarSetup fills.
     */
    private var mToolbarView: View? = null
    private var toolbar: Toolbar? = null
    /**
     * Rebuilt from scratch by each titleBarSetup call; null until setupActionBar has run, which
     * titleBarSetup uses as its signal to set the bar up lazily.
     */
    private var mLeftToolbar: LinearLayout? = null
    private var mRightToolbar: LinearLayout? = null
    private var centerViewContainer: LinearLayout? = null
    /**
     * Null until setupTabs runs, and its tabs exist only after the posted runnable there; onResume
     * and changeActiveTab check for both cases before touching tabs.
     */
    private var tabLayout: BITabLayout? = null
    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null
    private var mViewPager: NoSwipeViewPager? = null
    private var mainContainer: RelativeLayout? = null
    private var mTitleText: EMTextView? = null
    /**
     * Kept so that showWifiDisconnectedDialog does not stack a second warning while one is
     * showing, and so that onNetworkConnected can dismiss the current one.
     */
    private var wifiDisconnectedDialog: EMDialog? = null

    /**
     * Readable from outside but assigned only in setupActionBar, so it stays null until the title
     * bar has been set up.
     */
    var searchView: EMEditText? = null
        private set

    /**
     * Tracks whether the indicator fragment is currently visible; showActivityIndicator and
     * hideActivityIndicator check it so repeated calls do not commit extra transactions.
     */
    private var indicatorActive = false
    /**
     * Replaced with a new router for each ACTION_VIEW intent in handleExteriorAppEntry; otherwise
     * created lazily from the launch intent by getRouter.
     */
    private var router: BIRouter? = null

    // tab to select once the tab layout has been set up
    internal var pendingTab: BIAppState.TabValues? = null


    /**
     * These four flags mirror which auxiliary containers are open. onBackPressed closes the
     * keyboard tool first, then the dropdown, then handles modals, so each show/hide pair must
     * keep its flag in step.
     */
    private var showingKeyboardView = false
    private var showingDropdownView = false
    private var showingModalView = false
    private var showingBottomToolbar = false
    private var cameraResponseDelegate: CameraResponseDelegate? = null
    private var galleryResponseDelegate: GalleryResponseDelegate? = null
    private var biApi: BIRestService.BIRestApi? = null
    /**
     * Invoked with null when the read-storage permission request comes back granted; a denial
     * leaves it uncalled.
     */
    private var permissionAcceptedCallback: Callback? = null
    /**
     * Last count passed to updateNotificationBadge, kept even when the notifications tab view is
     * not there to display it.
     */
    var totalUnread = 0
    /**
     * Lets initializeMain run more than once while inflating and installing the custom action bar
     * only on the first call.
     */
    private var actionBarInitialized = false
    private var pendingRoute: String? = null

    /**
     * First half of the two-press exit in handleAppExit; every navigation method here resets it so
     * the second press must follow the first directly.
     */
    internal var pressedBackOnce = false

    /**
     * Count from the latest fetch, held so the tab setup runnable can redraw the badge once the
     * tabs exist, because a fetch finishing earlier has no badge view to update.
     */
    internal var unreadNotificationCount = 0

    /**
     * Extras key read from notification intents; a non-empty value there marks an entry from a
     * notification.
     */
    private val NOTIFICATION_ROUTE = "route"

    private val FRAGMENT_ACTIVITY = "Activity"
    private val FRAGMENT_PEOPLE = "People"
    private val FRAGMENT_PROFILE = "Profile"
    private val FRAGMENT_NOTIFICATIONS = "Notifications"
    private val FRAGMENT_HELP = "Help"

    private val topLevelFragments = arrayListOf(
            FRAGMENT_ACTIVITY,
            FRAGMENT_PEOPLE,
            FRAGMENT_PROFILE,
            FRAGMENT_NOTIFICATIONS,
            FRAGMENT_HELP
    )

    /**
     * One indicator instance for the activity's lifetime: it is added once and afterwards only
     * shown or hidden.
     */
    private val activityIndicatorFragment: BIActivityIndicatorFragment = BIActivityIndicatorFragment()
    /**
     * Classes that requestFragmentChange shows even when the same class is already in the target
     * container. The lookup uses exact Class equality, so subclasses of a listed class are not
     * exempt.
     */
    internal var duplicateFragmentExceptions = listOf<Class<*>>(
            ProfileFragment::class.java
    )


    /**
     * Overwritten by requestFragmentChange and by getCurrentFragment with whatever container they
     * queried last, so it does not refer to one fixed container.
     */
    var currFragmentInstance: Fragment? = null

    /**
     * Null when nothing is in the form toolbar container; the nullable cast assumes only a
     * FormInputToolFragment is ever placed there.
     */
    val bottomToolbar: FormInputToolFragment?
        get() = supportFragmentManager.findFragmentById(R.id.formInputToolContainer) as FormInputToolFragment?

    val fragment: android.app.Fragment?
        get() = fragmentManager.findFragmentById(R.id.topFragmentContainer)

    /**
     * Root view of the visible tab page, or null before the pager has created that page.
     */
    val blurredView: View?
        get() {
            val fragment = getActiveTabFragment()
            return fragment?.view
        }

    /* -------------------------------------------------------------------
            ACTIVITY LIFECYCLE METHODS
      ------------------------------------------------------------------- */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Crash reporting starts before the layout and everything after it, so failures later in
        // onCreate are covered.
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_bi)
        // Binding has to follow setContentView, because it looks up views in the inflated layout.
        ButterKnife.bind(this)

        Timber.plant(Timber.DebugTree())

        // The indicator's appearance is held in static fields, so it is configured here before
        // anything can show the indicator.
        initializeActivityIndicator()
        initializeNetworkMonitor()

        setupModalStyle()
        // Cached app data is loaded before either branch below, since both the main screen and the
        // activation flow may read it.
        BIAppState.getInstance().initCachedData(applicationContext)

        if (BIUtil.get(this).checkLoggedIn()) {
            initializeMain()
        } else {
            // ActivateFragment is always routed to the top container, and this two-argument
            // overload adds it to the back stack.
            requestFragmentChange(ActivateFragment(), false)
        }
}

    /**
     * The database is closed on every pause, before the superclass pause runs.
     */
    override fun onPause() {
        BIDatabase.get(this).close()
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // Clears an indicator left visible when the activity went to the background, for example
        // while the settings screen opened from the network dialog was in front.
        if (indicatorActive) {
            hideActivityIndicator()
        }

        if (tabLayout != null) {
            if (tabLayout?.getTabAt(0) != null) {
                // The Help tab only launches the help URL and has no page of its own, so returning
                // with it selected moves the selection back to the first tab. The getTabAt(0)
                // check skips this until the posted tab setup has created tabs.
                if (tabLayout?.selectedTabPosition == BIAppState.TabValues.Help.ordinal) {
                    tabLayout?.getTabAt(0)?.select()
                }
            }
        }

        // Runs on every resume, so the badge reflects notifications that arrived while the app was
        // in the background.
        fetchNotificationCount()

        // Runs after the count fetch starts; a route stored here fires only from the tab setup
        // runnable in setupTabs.
        handleExteriorAppEntry()
    }

    /* -------------------------------------------------------------------
            INTERNAL METHODS
      ------------------------------------------------------------------- */
    private fun fetchNotificationCount() {
        // Only totalUnread from the response is used. Errors are swallowed, so a failed call
        // leaves the badge at its previous value, and the subscription is not kept for disposal.
        val api = getApi()
        api?.getNotifications(0, 10)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : Observer<NotificationListRes> {
                    override fun onNext(value: NotificationListRes) {
                        // Stored before the badge update because, when the tabs do not exist yet,
                        // updateNotificationBadge has no view to update and the tab setup runnable
                        // redraws from this field.
                        unreadNotificationCount = value.totalUnread
                        updateNotificationBadge(value.totalUnread)
                    }

                    override fun onError(e: Throwable) {
                    }

                    override fun onComplete() {
                    }

                    override fun onSubscribe(d: Disposable) {

                    }
                })
    }

    private fun handleExteriorAppEntry() {
        if (intent != null) {
            // A VIEW intent such as a tapped link gets a fresh router built from it. Otherwise a
            // notification entry stores its route string on the existing or lazily created router.
            if (intent.action != null && intent.action == Intent.ACTION_VIEW) {

                router = BIRouter(this, intent)

            } else if (didEnterFromNotification()) {

                pendingRoute = intent.extras?.getString(NOTIFICATION_ROUTE)
                getRouter()?.setPendingRoute(pendingRoute)

            }
        }
    }

    /**
     * Used to check if you entered the app by tapping on a notification
     * @return Boolean  True if you entered by tapping a notification
     */
    private fun didEnterFromNotification(): Boolean {
        // Example: extras with route "" or no route key give false, and route set to any non-empty
        // text gives true; missing extras also give false.
        val bundle = intent.extras
        if (bundle != null) {
            val key = bundle.getString(NOTIFICATION_ROUTE)
            if (key != null && key != "") {
                return true
            }
        }

        return false
    }

    private val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Runs on every layout pass of the root view. It treats a large gap between the
            // window's root height and the activity view's height as an open soft keyboard and
            // hides the tab bar meanwhile.
            val activityRootView = findViewById<View>(R.id.activity_bi)

            // Example: root view 2000 px and activity view 1400 px give a difference of 600, above
            // the 300 px threshold (15 percent), so the tabs are hidden. A 100 px difference keeps
            // them visible.
            val heightDiff = activityRootView.rootView.height - activityRootView.height
            if (heightDiff > activityRootView.rootView.height * 0.15) { // if more than 15% of the screen so we can consider this as keyboard shown
                tabLayout?.visibility = View.GONE
            } else {
                tabLayout?.visibility = View.VISIBLE
            }
        }
    }


    /**
     * Builds the logged-in screen. Only the action bar setup is guarded; setupTabs, the layout
     * listener registration, the version upgrade check and the form settings load run on every
     * call.
     */
    fun initializeMain() {
        // Initialize the Action Bar
        if (!actionBarInitialized) {
            setupActionBar()
            actionBarInitialized = true
        }

        setupTabs()

        val activityRootView = findViewById<View>(R.id.activity_bi)

        // The listener hides and restores the tab bar as the keyboard opens and closes.
        activityRootView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

        BIUtil.get(this).handleVersionUpgrade(this)

        // Started last, after the tabs exist, so the screen does not wait on it.
        fetchFormSettings()
    }

    /**
     * Sets a shared style for EMDialog, so it has to run before any dialog below is built.
     */
    private fun setupModalStyle() {
        EMDialog.setupStyle(EMDialogAnimType.Grow,
                5,
                R.color.white,
                R.color.colorLightGray,
                R.color.white,
                R.color.primary_button_color,
                R.color.text_color_dk_gray,
                R.color.white,
                true)
    }

    private fun initializeActivityIndicator() {
        BIActivityIndicatorFragment.spinnerColor = R.color.colorPrimaryDark
        BIActivityIndicatorFragment.indicatorBackgroundColor = R.color.white
        BIActivityIndicatorFragment.indicatorBackgroundRadius = 100
        BIActivityIndicatorFragment.veilBackgroundColor = R.color.transparent_full
        BIActivityIndicatorFragment.activityIndicatorType = BIActivityIndicatorFragment.ActivityIndicatorType.Holo
    }

    private fun initializeNetworkMonitor() {
        // Seeds the shared connectivity flag from the current state, so it is correct before the
        // first connectivity broadcast arrives.
        BIAppState.getInstance().hasNetworkConnection = EMNetworkConnectivityMonitor.isNetworkAvailable(this)

        // Set callback for network connectivity state changes
        EMNetworkConnectivityMonitor.setNetConnectivityCallback(object : EMNetworkConnectivityCallback {
            override fun onNetworkConnected() {
                BIAppState.getInstance().hasNetworkConnection = true
                Toast.makeText(this@BIActivity, "Wifi Connected!", Toast.LENGTH_SHORT).show()

                // The dialog is dismissed only if it is currently showing; the login check
                // afterwards is called for its effect and its result is not used here.
                if (wifiDisconnectedDialog != null && wifiDisconnectedDialog?.dialog?.isShowing!!) {
                    wifiDisconnectedDialog?.dialog?.dismiss()
                    BIUtil.get(this@BIActivity).checkLoggedIn()
                }
            }

            // Each disconnect shows the warning, but showWifiDisconnectedDialog suppresses a
            // duplicate while one is on screen.
            override fun onNetworkDisconnected() {
                BIAppState.getInstance().hasNetworkConnection = false
                showWifiDisconnectedDialog()
            }
        })
        // The monitor only hears connectivity changes once registered (as EMBaseActivity does).
        registerReceiver(EMNetworkConnectivityMonitor(), IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    fun showWifiDisconnectedDialog() {
        // A new dialog is built only when none exists or the previous one is no longer showing, so
        // repeated disconnect events show one warning.
        if (wifiDisconnectedDialog == null || !wifiDisconnectedDialog?.dialog!!.isShowing) {
            wifiDisconnectedDialog = EMDialog.EMDialogBuilder(this@BIActivity, EMDialog.ModalType.Warning)
                    .setTitle("Warning!")
                    .setMsg("Network connection unavailable, to properly sync data you should check your internet connection in settings")
                    .setupOkButton("Go To Settings", object : Callback {
                        override fun callback(obj: Any?) {
                            // Opens the system settings screen; once connectivity returns,
                            // onNetworkConnected dismisses this dialog.
                            startActivityForResult(Intent(Settings.ACTION_SETTINGS), 0)
                        }
                    })
                    .build()
            wifiDisconnectedDialog?.show()
        }
    }


    private fun fetchFormSettings() {
        // Settings already stored locally win, and the network is asked only when none are saved.
        // A saved copy is not refreshed from here.
        val formSettings = BIUtil.get(this).formSettings
        if (formSettings != null) {
            BIAppState.getInstance().formSettings = formSettings
            Log.d(TAG, "fetchFormSettings: SAVED IN LOCAL STORAGE: " + Gson().toJson(formSettings))
        } else {
            val api = getApi()
            api?.formSettings
                    ?.subscribeOn(Schedulers.newThread())
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe(object : Observer<List<FormSettingsRes>> {
                        override fun onSubscribe(d: Disposable) {
                            Timber.d("onSubscribe: ")
                        }

                        override fun onNext(response: List<FormSettingsRes>) {
                            Timber.d("onNext: " + response.toString())
                            // Wraps the response in a FormSettingsList and persists it, so later
                            // launches take the local branch above. On error nothing is saved, so
                            // the next initializeMain tries the request again.
                            BIAppState.getInstance().formSettings = FormSettingsList(response)
                            BIUtil.get(this@BIActivity).saveFormSettings(BIAppState.getInstance().formSettings)
                        }

                        override fun onError(e: Throwable) {
                            e.printStackTrace()
                        }

                        override fun onComplete() {
                            Timber.d("onComplete: ")
                        }
                    })
        }
    }

    /**
     * Method that sets up the Action Bar with the custom view that was created
     * for the Brand Integrity app.
     */
    private fun setupActionBar() {
        // Get Toolbar and set
        toolbar = findViewById<View>(R.id.toolbar) as Toolbar?
        toolbar?.setContentInsetsAbsolute(0, 0)
        // Content insets were zeroed above so the custom view spans the full width; the default
        // title and home icon are turned off below so only that view shows.
        setSupportActionBar(toolbar)

        // get the inflator and create the view
        val mInflater = LayoutInflater.from(this)
        // Inflated without a parent; the non-null casts below assume the layout contains all five
        // ids, and they throw otherwise.
        mToolbarView = mInflater.inflate(R.layout.toolbar_custom, null)

        if (supportActionBar != null) {
            supportActionBar!!.customView = mToolbarView
            supportActionBar!!.setDisplayHomeAsUpEnabled(false)
            supportActionBar!!.setDisplayShowHomeEnabled(false)
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            supportActionBar!!.setDisplayShowCustomEnabled(true)
        }

        // set the toolbars
        // on left and right of title bar
        mRightToolbar = mToolbarView?.findViewById<View>(R.id.rightToolbar) as LinearLayout
        mLeftToolbar = mToolbarView?.findViewById<View>(R.id.leftToolbar) as LinearLayout
        centerViewContainer = mToolbarView?.findViewById<View>(R.id.centerViewContainer) as LinearLayout
        searchView = mToolbarView?.findViewById<View>(R.id.searchField) as EMEditText
        mTitleText = mToolbarView?.findViewById<View>(R.id.txtTitle) as EMTextView
    }

    /**
     * Fragments call this to describe their title bar. It also works on the activation path, where
     * initializeMain never ran, by setting the action bar up on demand.
     */
    override fun titleBarSetup(options: TBOptions) {

        // setup toolbar
        if (mLeftToolbar == null || mRightToolbar == null) {
            setupActionBar()
        }

        // clear both toolbars
        mLeftToolbar?.removeAllViews()
        // Both sides are cleared first so tools from the previous fragment's options do not pile
        // up.
        mRightToolbar?.removeAllViews()

        // setup left toolbar
        for (tool in options.leftOptions) {
            // setupTBToolItem may return null for an item, and such items are skipped.
            val toolView = TBOptions.setupTBToolItem(this, tool, TBLocation.Left)
            if (toolView != null)
                mLeftToolbar?.addView(toolView)
        }

        // setup right toolbar
        for (tool in options.rightOptions) {
            val toolView = TBOptions.setupTBToolItem(this, tool, TBLocation.Right)
            if (toolView != null)
                mRightToolbar?.addView(toolView)
        }

        if (options.showSearch) {
            // Search mode replaces the title with a focused search field. The title and bar
            // colours are not applied in this branch, so they stay as the last non-search setup
            // left them.
            searchView?.visibility = View.VISIBLE
            mTitleText?.visibility = View.GONE
            searchView?.requestFocus()

            // Add search icon on the left
            val d = EMDrawingUtils.resizeDrawable(this@BIActivity, resources.getDrawable(R.drawable.search_icon), 60, 60)

            // The icon is resized to 60 by 60 before being placed as the field's left drawable.
            searchView?.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null)

            searchView?.setHintTextColor(resources.getColor(R.color.white))

            // This listener replaces any earlier one, so the search action comes from the most
            // recent options only.
            searchView?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                        // Only the IME search key triggers the action; the text is trimmed of all
                        // characters up to and including space, so "  shoes \n" becomes "shoes".
                        options.searchAction.callback(v.text.toString().trim { it <= ' ' })
                        hideKeyboard(this@BIActivity)
                        return true
                    }
                    return false
                }
            })
        } else {
            mTitleText?.visibility = View.VISIBLE
            searchView?.visibility = View.GONE
            mTitleText?.text = options.titleText
            // Colours in the options are resource ids and are resolved here; the bar colour goes
            // on both the toolbar and the custom view.
            mTitleText?.setTextColor(resources.getColor(options.titleTextColor))
            toolbar?.setBackgroundColor(resources.getColor(options.titleBarColor))
            mToolbarView?.setBackgroundColor(resources.getColor(options.titleBarColor))
        }
    }


    /**
     * The adapter is set right away, but the tab wiring is posted to the tab layout so it runs
     * after the layout pass. This is why changeActiveTab and routes can arrive before tabs exist.
     */
    private fun setupTabs() {
        // Initialize the tab layout
        tabLayout = findViewById<View>(R.id.tabs) as BITabLayout?

        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

        mainContainer = findViewById<View>(R.id.mainContainer) as RelativeLayout?

        // Initialize the ViewPager that will swap between the Tab Fragments
        mViewPager = findViewById<View>(R.id.containerViewPager) as NoSwipeViewPager?

        // ** SET THE PAGER ADAPTER **
        mViewPager?.adapter = mSectionsPagerAdapter

        // Post the tabLayout setup to the main thread so the selected tab
        // is set at the end of this runnable
        tabLayout?.post {
            // Tabs are created from the pager first and then rebuilt from the adapter; the adapter
            // was assigned above, so the throw does not happen on this path.
            tabLayout?.setupWithViewPager(mViewPager)
            tabLayout?.setTabsFromPagerAdapter(mSectionsPagerAdapter ?: throw NullPointerException())


            /*** SET THE TAB SELECTION LISTENER ************************************************/
            tabLayout?.setOnTabSelectedListener(object : TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {

                // The listener extends the pager-linked listener, so calling super moves the pager
                // to the tab's page; the Help branch skips super and leaves the pager where it
                // was.
                override fun onTabSelected(tab: TabLayout.Tab) {

                    // Help opens the help desk URL 500 ms later instead of showing a page, after
                    // popping one pushed view if any is present. onResume later moves the
                    // selection off Help.
                    if (tab.position == BIAppState.TabValues.Help.ordinal) {
                        if (supportFragmentManager.findFragmentById(R.id.pushViewContainer) != null) {
                            supportFragmentManager.popBackStack()
                        }

                        Handler().postDelayed(object : Runnable {
                            override fun run() {
                                EMIntentUtils.showURL(this@BIActivity.applicationContext, resources.getString(R.string.help_desk_url))
                            }
                        }, 500)


                    } else {
                        // Switching to a page refreshes the title bar from that page's fragment
                        // and recolours the tab; updateSelectedTab also pops the whole back stack.
                        super.onTabSelected(tab)

                        val fragment = getActiveTabFragment()
                        fragment?.setupActionBar()

                        updateSelectedTab(tab.tag as View?, true)

                        // Reset pressedBackOnce
                        pressedBackOnce = false

                        // On the profile tab, reload the activity list if it is the active sub fragment

                        if (tab.position == BIAppState.TabValues.Profile.ordinal) {

                            // On the Profile tab with the activity sub-list active, the list is
                            // cleared and reloaded from the start. The check on swipeRefreshLayout
                            // skips this until the sub-fragment has a view, and the callback stops
                            // its refresh spinner.
                            val result = getActiveTabFragment()
                            if (result is ProfileFragment) {
                                val profileFragment = result
                                if (profileFragment.activeFragment is ProfileSubActivityFragment) {

                                    val profileSubActivityFragment = profileFragment.activeFragment as ProfileSubActivityFragment
                                    if (profileSubActivityFragment.swipeRefreshLayout != null) {
                                        profileSubActivityFragment.items.clear()
                                        profileSubActivityFragment.adapter?.notifyDataSetChanged()
                                        profileSubActivityFragment.fetchActivity(0, object : Callback {
                                            override fun callback(obj: Any?) {
                                                profileSubActivityFragment.swipeRefreshLayout?.isRefreshing = false
                                            }
                                        })
                                    }
                                }
                            }
                        }

                        /** POP ANY BACKS STACKS THAT ARE MESSING UP THE NAVIGATION */
                        if (supportFragmentManager.findFragmentById(R.id.pushViewContainer) != null) {
                            // Pops one remaining pushed view; updateSelectedTab has already
                            // requested a pop of the full stack.
                            supportFragmentManager.popBackStack()
                        }
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                    super.onTabUnselected(tab)
                    // Recolours the tab being left; this path also pops the back stack through
                    // updateSelectedTab.
                    updateSelectedTab(tab?.tag as View?, false)
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                    // Reselecting Profile repeats the same activity list reload done on selection.
                    if (tab != null && tab.position == BIAppState.TabValues.Profile.ordinal) {
                        val result = getActiveTabFragment()
                        if (result is ProfileFragment) {
                            val profileFragment = result
                            if (profileFragment.activeFragment is ProfileSubActivityFragment) {

                                val profileSubActivityFragment = profileFragment.activeFragment as ProfileSubActivityFragment
                                if (profileSubActivityFragment.swipeRefreshLayout != null) {
                                    profileSubActivityFragment.items.clear()
                                    profileSubActivityFragment.adapter?.notifyDataSetChanged()
                                    profileSubActivityFragment.fetchActivity(0, object : Callback {
                                        override fun callback(obj: Any?) {
                                            profileSubActivityFragment.swipeRefreshLayout?.isRefreshing = false
                                        }
                                    })
                                }
                            }
                        }
                    }

                    if (tab != null && tab.position == BIAppState.TabValues.Help.ordinal) {
                        if (supportFragmentManager.findFragmentById(R.id.pushViewContainer) != null) {
                            supportFragmentManager.popBackStack()
                        }

                        // Reselecting Help opens the URL immediately, without the 500 ms delay
                        // used on first selection.
                        EMIntentUtils.showURL(this@BIActivity.applicationContext, resources.getString(R.string.help_desk_url))
                    } else {
                        super.onTabReselected(tab)
                        // For other tabs, reselection returns to the tab's root because
                        // updateSelectedTab pops the whole back stack.
                        updateSelectedTab(tab?.tag as View?, true)
                    }

                }
            })
            /*************************************************************************************/

            if (pendingTab != null) {
                // A tab asked for before the tabs existed is applied now and cleared; otherwise
                // the first tab is selected.
                changeActiveTab(pendingTab ?: throw NullPointerException())
                pendingTab = null
            } else {
                tabLayout?.getTabAt(0)?.select()
            }

            // Routes from links or notifications fire only here, once tabs exist, so a route can
            // switch tabs.
            if (getRouter() != null && getRouter()?.hasPendingRoute() == true) {
                getRouter()?.fireRouteChange()
            }

            // Redraws the badge from the stored count, since a fetch that finished earlier had no
            // badge view to update.
            updateNotificationBadge(unreadNotificationCount)
        }

        mViewPager?.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                //do nothing
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                //do nothing
            }

            override fun onPageSelected(position: Int) {

                // Every page change refreshes the title bar. The page is then fetched through
                // instantiateItem, which returns the existing fragment, and told it became
                // visible; the cast requires every pager page to implement
                // FragmentBecameVisibleInterface.
                val fragment = getActiveTabFragment()
                fragment?.setupActionBar()

                (mViewPager?.adapter?.instantiateItem(mViewPager!!, position) as FragmentBecameVisibleInterface).fragmentBecameVisible()
            }
        })
    }

    /**
     * Before the posted tab setup has run, the request is stored in pendingTab and applied later.
     */
    override fun changeActiveTab(tabValue: BIAppState.TabValues) {

        Log.d(TAG, "changeActiveTab: " + tabValue.ordinal)
        Log.d(TAG, "changeActiveTab: " + tabLayout?.getTabAt(tabValue.ordinal))

        if (tabLayout == null || tabLayout?.getTabAt(tabValue.ordinal) == null) {
            // Only the latest early request is kept; an earlier pending tab is overwritten.
            pendingTab = tabValue
            return
        }

        // Sending the refresh
        if (tabLayout?.selectedTabPosition == 0 && tabValue.ordinal == 0) {
            (mViewPager?.adapter?.instantiateItem(mViewPager!!, mViewPager?.currentItem!!) as ActivityFragment).fetchData(true, null)

        } else {
            // Asking for tab 0 while tab 0 is selected makes that page, which is cast to
            // ActivityFragment, reload its data. A request for the already selected tab of any
            // other index does nothing.
            if (tabLayout != null && tabValue.ordinal != tabLayout?.selectedTabPosition) {
                tabLayout?.getTabAt(tabValue.ordinal)?.select()
            }
        }


    }

    /**
     * Called for tab select, unselect and reselect. Each call pops every back stack entry, closing
     * pushed views, overlays and back-stacked modals, before refreshing the title bar and tab
     * colours.
     */
    internal fun updateSelectedTab(view: View?, selected: Boolean): View? {

        Timber.d("updateSelectedTab: selected" + selected + " : " + view)

        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

        val fragment = getActiveTabFragment()
        fragment?.setupActionBar()

        if (view != null) {
            val resId: Int

            // Selected and unselected tabs differ only in the colour applied to both the label and
            // the icon tint.
            resId = if (selected)
                R.color.bi_tab_selected
            else
                R.color.bi_tab_unselected

            val color = resources.getColor(resId)

            (view.findViewById<View>(R.id.textView) as TextView).setTextColor(color)
            (view.findViewById<View>(R.id.imageView) as ImageView).setColorFilter(color)
        }
        // The same view is returned so callers can chain on it; it may be null.
        return view
    }

    fun updateNotificationBadge(count: Int) {
        totalUnread = count

        // The count is saved before the view check, so it persists even when the tabs do not exist
        // yet.
        BIUtil.get(this).saveNotificationCount(totalUnread)

        val view = tabLayout?.getTabAt(BIAppState.TabValues.Notifications.ordinal)?.tag as View?
        if (view != null) {
            val txtBadgeDisplay = view.findViewById<View>(R.id.txtBadgeDisplay) as TextView
            if (count > 0) {
                txtBadgeDisplay.visibility = View.VISIBLE
                // The badge text caps at "10+": a count of 10 shows "10", 11 shows "10+", and zero
                // or less hides the badge.
                val badgeCount = if (count > 10)
                    "10+"
                else
                    Integer.toString(count)

                txtBadgeDisplay.text = badgeCount
            } else {
                txtBadgeDisplay.visibility = View.GONE
            }

            // The launcher icon gets the raw count, and only when the notifications tab view
            // exists.
            ShortcutBadger.applyCount(this, count)
        }
    }

    fun showDropdownView(fragment: Fragment?) {
        val dropdownContainer = findViewById<View>(R.id.dropdownContainer)
        // The container is made visible even when the fragment is null and nothing is placed in
        // it.
        dropdownContainer.visibility = View.VISIBLE

        try {
            if (fragment != null) {
                // Reset pressedBackOnce
                pressedBackOnce = false

                // Replace container with fragment
                supportFragmentManager.beginTransaction().replace(R.id.dropdownContainer, fragment).commit()


                // Replace keeps one dropdown at a time. If the commit throws, the error is printed
                // and the flag is left unchanged.
                showingDropdownView = true
            } else {
                Log.d("showDropdownView()", "fragment is null")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun hideDropdownView() {
        val dropdownContainer = findViewById<View>(R.id.dropdownContainer)

        // Only the container is hidden; the dropdown fragment stays attached until the next
        // showDropdownView replaces it.
        if (dropdownContainer.visibility == View.VISIBLE) {
            dropdownContainer.visibility = View.GONE
        }

        showingDropdownView = false
    }

    override fun showModalView(modalFragment: Fragment, addToBackStack: Boolean) {
        val topFragmentContainer = findViewById<View>(R.id.topFragmentContainer)
        topFragmentContainer.visibility = View.VISIBLE
        try {

            // Reset pressedBackOnce
            pressedBackOnce = false

            val transaction = supportFragmentManager.beginTransaction()
            transaction.setCustomAnimations(R.anim.enter_from_bottom, 0, 0, R.anim.exit_to_bottom)
            // Modals are added, not replaced, so several can stack in the top container. The pop
            // animation makes a back-stacked modal slide out downward.
            transaction.add(R.id.topFragmentContainer, modalFragment)
            if (addToBackStack) {
                // The back stack entry is named after the modal's class; hideModalView and
                // onBackPressed pop the latest entry whatever its name.
                transaction.addToBackStack(modalFragment.javaClass.simpleName)
            }
            transaction.commit()

            showingModalView = true

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun hideModalView(hideAllModalViews: Boolean) {

        if (hideAllModalViews) {
            val topFragmentContainer = findViewById<FrameLayout>(R.id.topFragmentContainer)
            // Hiding all modals removes the container's child views directly and hides it, then
            // pops one back stack entry as in the single case.
            topFragmentContainer.removeAllViews()

            val fragmentContainer = findViewById<View>(R.id.topFragmentContainer)
            fragmentContainer.visibility = View.GONE
        }

        supportFragmentManager.popBackStack()

        // Cleared even when other modals remain stacked, so onBackPressed afterwards treats the
        // screen as having no modal.
        showingModalView = false
    }


    fun showKeyboardView(fragment: Fragment?, commentMode: CommentInputToolFragment.CommentMode) {
        val inputToolContainer = findViewById<View>(R.id.inputToolContainer)
        inputToolContainer.visibility = View.VISIBLE

        try {
            if (fragment != null) {
                // Reset pressedBackOnce
                pressedBackOnce = false

                // Replace container with fragment
                supportFragmentManager.beginTransaction().replace(R.id.inputToolContainer, fragment).commit()

                // Set only after the commit call returns; a null fragment still leaves the
                // container visible but the flag off.
                showingKeyboardView = true
            } else {
                Log.d("showKeyboardView()", "fragment is null")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun hideKeyboardView() {
        val inputToolContainer = findViewById<View>(R.id.inputToolContainer)

        if (inputToolContainer.visibility == View.VISIBLE) {
            inputToolContainer.visibility = View.GONE
        }

        showingKeyboardView = false

        // Besides hiding the tool container, this dismisses the system soft keyboard.
        hideKeyboard(this)
    }

    fun showBottomToolbar(options: BottomToolbarOptions) {
        val formInputToolContainer = findViewById<View>(R.id.formInputToolContainer)
        formInputToolContainer.visibility = View.VISIBLE

        // Each call creates a new toolbar fragment that replaces the previous one, with its
        // options set before the commit.
        val fragment = FormInputToolFragment()
        fragment.setOptions(options)

        supportFragmentManager.beginTransaction().replace(R.id.formInputToolContainer, fragment).commit()

        showingBottomToolbar = true
    }

    fun updateBottomToolbarPageNum(pageNum: Int) {
        // Does nothing when no toolbar fragment is present.
        val toolbarFragment = bottomToolbar
        toolbarFragment?.updatePageNum(pageNum)
    }

    fun updateBottomToolbarInputLengthCount(maxLength: Int, currLength: Int) {
        val bottomToolbar = this.bottomToolbar

        if (bottomToolbar == null) {
            // With no toolbar yet, this only creates one with default options and drops the counts
            // for this call. The commit is not immediate, so an immediate second call may also
            // find no toolbar.
            val options = BottomToolbarOptions(2, 0)
            showBottomToolbar(options)
        } else {
            bottomToolbar.updateCharCount(maxLength, currLength)
        }
    }

    fun hideBottomToolbar() {
        val formInputToolContainer = findViewById<View>(R.id.formInputToolContainer)
        if (formInputToolContainer.visibility == View.VISIBLE) {
            formInputToolContainer.visibility = View.GONE
        }

        // The toolbar fragment stays attached while hidden; the next showBottomToolbar replaces
        // it.
        showingBottomToolbar = false
    }

    override fun showActivityIndicator() {
        Timber.d("showActivityIndicator")

        if (!indicatorActive) {
            val transaction = supportFragmentManager.beginTransaction()

            transaction.setBreadCrumbTitle("activity_indicator")

            // The first display adds the fragment with commitAllowingStateLoss so it works even
            // after state has been saved; later displays only show it again with a plain commit.
            if (activityIndicatorFragment.isAdded) {
                transaction.show(activityIndicatorFragment).commit()
            } else {
                // Kept off the back stack so back presses and back stack pops never remove the
                // indicator.
                transaction.disallowAddToBackStack().add(R.id.fragmentContainer, activityIndicatorFragment)
                transaction.commitAllowingStateLoss()
            }
            indicatorActive = true
        }
    }

    override fun hideActivityIndicator() {
        Timber.d("hideActivityIndicator")

        if (indicatorActive) {
            try {
                // A plain commit can throw IllegalStateException after the activity state is
                // saved. The flag then stays true so the next onResume tries the hide again.
                supportFragmentManager.beginTransaction().hide(activityIndicatorFragment).commit()
                indicatorActive = false
            } catch (e: IllegalStateException) {
                e.printStackTrace()
                indicatorActive = true
            }
        }
    }

    override fun onBackPressed() {
        val fragmentManager = supportFragmentManager

        var fragment: Fragment?
        val mainFragment: Fragment?
        val pushFragment: Fragment?
        val overlayFragment: Fragment?

        // find the fragments
        overlayFragment = fragmentManager.findFragmentById(R.id.overlayContainer)
        // Looks up each container's current fragment: overlay, pager host, push view and top/modal
        // container.
        mainFragment = fragmentManager.findFragmentById(R.id.mainContainer)
        pushFragment = fragmentManager.findFragmentById(R.id.pushViewContainer)
        fragment = fragmentManager.findFragmentById(R.id.topFragmentContainer)

        Timber.d("onBackPressed: [count: " + fragmentManager.backStackEntryCount + ", indicatorActive: " + indicatorActive + ", showingKeyboardView: " + showingKeyboardView + ", showingDropdownView: " + showingDropdownView + ", showingModalView: " + showingModalView + ", pushViewFragment: " + pushFragment + "]")

        // Priority order: the keyboard tool closes first, then the dropdown, then the activation
        // screen takes the exit path, then modals, then the back stack.
        if (showingKeyboardView) {
            hideKeyboardView()
        } else if (showingDropdownView) {
            hideDropdownView()

            getActiveTabFragment()?.setupActionBar()
        } else {
            // The activation screen in the top container cannot be backed out of; it uses the
            // two-press exit.
            if (fragment is ActivateFragment) {
                handleAppExit()
                return
            }

            if (showingModalView) {
                // A modal fragment that listens for back handles the press entirely. Otherwise an
                // overlay listener is notified and the latest modal entry is popped.
                if (fragment is OnBackPressedListener) {
                    fragment.onBackPressed()
                    return
                } else if (overlayFragment is OnBackPressedListener) {
                    overlayFragment.onBackPressed()
                }
                hideModalView(false)
            } else if (pushFragment == null && fragment is ActivateFragment) {
                handleAppExit()

            } else {
                // With back stack entries, an overlay listener is notified first, then the push
                // view or top fragment handles the press; the stack is popped only when neither
                // listens.
                if (fragmentManager.backStackEntryCount > 0) {
                    // give nested fragments a chance to handle the press first,
                    // otherwise perform the default action which is to go back
                    if (overlayFragment is OnBackPressedListener) {
                        overlayFragment.onBackPressed()
                    }
                    if (pushFragment is OnBackPressedListener) {
                        pushFragment.onBackPressed()
                    } else if (fragment is OnBackPressedListener) {
                        fragment.onBackPressed()
                    } else {
                        supportFragmentManager.popBackStack()

                        // After a plain pop the title bar is rebuilt from the visible tab page.
                        getActiveTabFragment()?.setupActionBar()

                    }
                } else {
                    // An empty back stack means the user is at a tab root, so the two-press exit
                    // applies.
                    handleAppExit()
                }
            }
        }
    }

    /**
     * Fragments requesting a back step go through the same logic as the system back key.
     */
    override fun requestViewBack() {
        onBackPressed()
    }

    private fun handleAppExit() {
        if (pressedBackOnce) {
            // The second press sends the task to the background; the activity is not finished.
            moveTaskToBack(true)
        } else {
            // The first press only warns and arms the flag; any navigation in between disarms it.
            Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT).show()
            pressedBackOnce = true
        }
    }

    /* --------------------------------------------------------------------------
                        FRAGMENT DELEGATE METHODS
       -------------------------------------------------------------------------- */

    override fun requestFragmentChange(fragment: Fragment?, onTop: Boolean) {
        // Defaults to adding the change to the back stack.
        requestFragmentChange(fragment, onTop, true)
    }

    /**
     * Shows a fragment in the overlay container when onTop is true and in the push view container
     * otherwise. Errors are printed and leave the screen unchanged.
     */
    fun requestFragmentChange(fragment: Fragment?, onTop: Boolean, addToBackStack: Boolean) {
        try {
            if (fragment != null) {
                // Reset pressedBackOnce
                pressedBackOnce = false

                val fm = supportFragmentManager
                val transaction = fm.beginTransaction()
                transaction.setCustomAnimations(
                        R.anim.enter_from_right,
                        R.anim.exit_to_left,
                        R.anim.enter_from_left,
                        R.anim.exit_to_right)

                // Pushed and overlay fragments slide in from the right; when popped they slide
                // back out to the right.
                var layoutId = if (onTop)
                    R.id.overlayContainer
                else
                    R.id.pushViewContainer

                // the ActivateFragment always goes into the top container
                if (fragment is ActivateFragment) {
                    // The activation fragment overrides onTop and goes into the top container,
                    // where onBackPressed looks for it.
                    layoutId = R.id.topFragmentContainer
                }

                //check to see if the current fragment has changed
                currFragmentInstance = fm.findFragmentById(layoutId)

                if (currFragmentInstance != null) {

                    Timber.d("requestFragmentChange: currFragmentInstance: " + currFragmentInstance?.javaClass?.simpleName)
                    Timber.d("requestFragmentChange: fragment: " + fragment.javaClass.simpleName)

                    // Compared by simple class name, so two classes with the same simple name also
                    // count as the same. Example: showing a second ProfileFragment still proceeds
                    // because it is in the exception list, while any other repeat of the current
                    // class is dropped without a commit.
                    var sameFragmentClass = currFragmentInstance!!.javaClass.simpleName == fragment.javaClass.simpleName


                    // Check the duplicateFragmentExceptions
                    if (duplicateFragmentExceptions.contains(fragment.javaClass)) {
                        sameFragmentClass = false
                    }

                    Timber.d("requestFragmentChange: SameFragment: $sameFragmentClass")

                    if (!sameFragmentClass) {
                        // Back-stacked changes can be undone by back presses and are cleared by
                        // any tab change through updateSelectedTab.
                        if (addToBackStack) {
                            transaction.replace(layoutId, fragment)
                                    .addToBackStack(null)
                                    .setBreadCrumbTitle("")
                                    .commit()
                        } else {
                            transaction.replace(layoutId, fragment)
                                    .setBreadCrumbTitle("")
                                    .commit()
                        }
                    }

                } else {
                    // With an empty container the fragment is shown with no duplicate check.
                    if (addToBackStack) {
                        transaction.replace(layoutId, fragment)
                                .addToBackStack(null)
                                .setBreadCrumbTitle("")
                                .commit()
                    } else {
                        transaction.replace(layoutId, fragment)
                                .setBreadCrumbTitle("")
                                .commit()
                    }
                }
            } else {
                Log.d("requestFragmentChange()", "fragment is null")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override val activeTabFragment: BIBaseFragment? get() = getActiveTabFragment()
    @JvmName("findActiveTabFragment") fun getActiveTabFragment(): BIBaseFragment? {
        // The tag follows the "android:switcher:<pager id>:<position>" format that
        // FragmentPagerAdapter gives its page fragments, so this finds the page at the pager's
        // current item. It relies on the pager adapter tagging its pages in that format and on
        // every page being a BIBaseFragment. With no such page, as before the pager is set up, the
        // result is null.
        return supportFragmentManager.findFragmentByTag("android:switcher:${R.id.containerViewPager}:${mViewPager?.currentItem}") as BIBaseFragment?
    }

    /* -------------------------------------------------------------------
            DELEGATE/LISTENER METHODS
      ------------------------------------------------------------------- */

    /**
     * This method was overriden to custom handle how to hide the keyboard
     * when the user touches anywhere else on the screen
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {

        // Read before any fragment handling so the keyboard check below uses the view that had
        // focus when the touch began.
        val view = getCurrentFocus()

        // THIS CODE IS GIVING THE DISPATCH TOUCH TO ANY FRAGMENTS THAT MIGHT NEED IT
        var fragment: BIBaseFragment? = null

        // Containers are checked in the order top, push, overlay, and a later non-null result
        // wins, so an overlay takes precedence. getCurrentFragment's cast requires these
        // containers to hold BIBaseFragments or nothing.
        var fr: BIBaseFragment? = getCurrentFragment(R.id.topFragmentContainer)
        if (fr != null) {
            fragment = fr
        }

        fr = getCurrentFragment(R.id.pushViewContainer)
        if (fr != null) {
            fragment = fr
        }

        fr = getCurrentFragment(R.id.overlayContainer)
        if (fr != null) {
            fragment = fr
        }

        val fragmentTouchHandler = fragment?.dispatchTouchEvent
        if (fragmentTouchHandler != null) {
            // A fragment with its own touch handler sees the event first and the keyboard
            // auto-hide is skipped. Normal dispatch still follows, outside the try below.
            fragmentTouchHandler.dispatchTouchEvent(ev)
            return super.dispatchTouchEvent(ev)
        } else {
            // otherwise hide the keyboard when the user touches outside of the focused EditText

            if (!showingKeyboardView && view != null &&
                    (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_MOVE) &&
                    view is EditText && !view.javaClass.name.startsWith("android.webkit.")) {

                // Auto-hide applies only on up or move events, only when the keyboard tool is not
                // shown, and only for a focused EditText that is not a web view field.
                val scrcoords = IntArray(2)
                view.getLocationOnScreen(scrcoords)

                // This converts the raw screen touch into the same coordinate space as the view's
                // left and top. Example: a field with left 20 and right 220 whose screen x is 100,
                // touched at raw x 350, gives x = 350 + 20 - 100 = 270, beyond 220, so it is
                // outside.
                val x = ev.rawX + view.left - scrcoords[0]
                val y = ev.rawY + view.top - scrcoords[1]

                if (x < view.left || x > view.right || y < view.top || y > view.bottom) {
                    // Outside touches hide the keyboard and clear focus, so the field does not
                    // keep a blinking cursor.
                    hideKeyboard(this@BIActivity)
                    val currentFocus = currentFocus
                    currentFocus?.clearFocus()
                }
            }
        }
        try {
            return super.dispatchTouchEvent(ev)
        } catch (e: IllegalStateException) {

            // An IllegalStateException raised during normal dispatch is swallowed, and the event
            // is reported as not handled.
            return false
        }

    }

    /**
     * Returns the fragment in the given container and, as a side effect, stores it in
     * currFragmentInstance.
     */
    fun getCurrentFragment(containerId: Int): BIBaseFragment? {
        currFragmentInstance = supportFragmentManager.findFragmentById(containerId)
        return currFragmentInstance as BIBaseFragment?
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the read-storage request is handled; other request codes get just the superclass
        // handling.
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A grant runs the stored callback; an empty result array, which means the request
                // was cancelled, is treated like a denial.
                if (permissionAcceptedCallback != null) {
                    permissionAcceptedCallback?.callback(null)
                }
            } else {
                // permission denied, offer to request it again
                EMDialog.EMDialogBuilder(this@BIActivity, EMDialog.ModalType.Message)
                        .setTitle("Warning!")
                        .setMsg("In order to use images from your gallery you must accept the permissions.")
                        .setOkBtnText("Re-request")
                        .setCancelBtnText("Ignore")
                        .setOkCallback(object : Callback {
                            override fun callback(obj: Any?) {
                                // Re-requesting loops back into this method, so the user can be
                                // asked repeatedly until they grant it or pick Ignore.
                                ActivityCompat.requestPermissions(this@BIActivity,
                                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
                            }
                        })
                        .build()
                        .show()
            }
            return
        }
    }


    /* -------------------------------------------------------------------
            GETTERS/SETTERS
      ------------------------------------------------------------------- */

    fun setPermissionAcceptedCallback(permissionAcceptedCallback: Callback) {
        this.permissionAcceptedCallback = permissionAcceptedCallback
    }

    override val api: BIRestService.BIRestApi? get() = getApi()
    @JvmName("buildApi") fun getApi(): BIRestService.BIRestApi? {
        // The REST client is built once per activity and shared by every caller, including the
        // fetches above.
        if (biApi == null) {
            val restService = BIRestService(this)
            biApi = restService.api

            restService.setReturnToLoginAction(object : Callback {
                override fun callback(obj: Any?) {
                    // When the service reports that login is needed, the push registration is
                    // deleted first. Only after that completes is the user logged out, local
                    // storage cleared and the activation screen shown.
                    BIUtil.get(this@BIActivity).deletePushRegistrationId(this@BIActivity, object : Callback {
                        override fun callback(obj: Any?) {
                            BIUtil.get(this@BIActivity).setLoggedOut()
                            BIUtil.get(this@BIActivity).clearLS()
                            requestFragmentChange(ActivateFragment(), false)
                        }
                    })
                }
            })
        }

        return biApi
    }

    /**
     * Falls back to a router built from the current intent when handleExteriorAppEntry has not
     * created one.
     */
    fun getRouter(): BIRouter? {
        if (router == null) {
            router = BIRouter(this, intent)
        }

        return router
    }

    fun setCameraResponseDelegate(cameraResponseDelegate: CameraResponseDelegate) {
        this.cameraResponseDelegate = cameraResponseDelegate
    }

    fun setGalleryResponseDelegate(galleryResponseDelegate: GalleryResponseDelegate) {
        this.galleryResponseDelegate = galleryResponseDelegate
    }

    /**
     * Public request-code constants; of these, only the storage permission code is compared in
     * this class.
     */
    companion object {
        private val TAG = "BIActivity"

        val MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 0

        val GALLERY_PICTURE = 1
        val CAMERA_REQUEST = 100

        /**
         * Static so any caller can hide the keyboard for a given activity; a null activity is
         * ignored.
         */
        fun hideKeyboard(act: Activity?) {
            if (act != null) {
                val imm = act.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Uses the decor view's application window token, so it works without knowing
                // which view holds focus.
                imm.hideSoftInputFromWindow(act.window.decorView.applicationWindowToken, 0)
            }
        }


    }
}
