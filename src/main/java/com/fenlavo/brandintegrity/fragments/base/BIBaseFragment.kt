/*
 * Base class for the app's fragments, binding each one to its hosting BIActivity and supplying
 * shared UI helpers. onCreate takes the REST API and the FragmentDelegate from the activity, and
 * navigation, modals and title-bar requests go back through that delegate. The lifecycle overrides
 * and setUserVisibleHint together turn tab visibility into becameVisible/becameHidden calls, but
 * only for subclasses that implement EMTabFragmentInterface. The other helpers inflate in-layout
 * toasts, build modal toolbars from TBOptions, and wire EMEditText fields to the activity's bottom
 * toolbar, its length counter and validation callbacks.
 */
package com.fenlavo.brandintegrity.fragments.base

import android.animation.Animator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.InputType.TYPE_CLASS_PHONE
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout

import com.brandintegrity.R
import com.fenlavo.brandintegrity.activities.BIActivity
import com.fenlavo.brandintegrity.comms.BIAppState
import com.fenlavo.brandintegrity.comms.BIRestService
import com.fenlavo.brandintegrity.delegates.DispatchTouchEvent
import com.fenlavo.brandintegrity.fragments.PostSelectSheetDialogFragment
import com.fenlavo.brandintegrity.fragments.recognition.PostRecognitionModalFragment
import com.fenlavo.brandintegrity.models.toolbar.TBLocation
import com.fenlavo.brandintegrity.models.toolbar.TBOptions
import com.fenlavo.brandintegrity.widgets.delegates.AmendablePhoneNumberFormattingTextWatcher
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.delegates.EMTabFragmentInterface
import com.fenlavo.emoba.services.EMDisposableManager
import com.fenlavo.emoba.utils.EMDrawingUtils
import com.fenlavo.emoba.widgets.controls.EMEditText
import com.fenlavo.emoba.widgets.controls.EMTextView

abstract class BIBaseFragment : Fragment() {
    /**
     * Set in onCreate from the host activity; stays null until then, so requestFragmentChange does
     * nothing before onCreate.
     */
    var delegate: FragmentDelegate? = null
    var parentFragmentDelegate: BIBaseFragment? = null
    /**
     * Copied from the delegate in onCreate.
     */
    var api: BIRestService.BIRestApi? = null
    var dispatchTouchEvent: DispatchTouchEvent? = null
    var pendingToastText: String? = null
    var updatePending = false
    /**
     * Holds disposables for this fragment's lifetime; onDestroy disposes them before the
     * superclass tears the fragment down.
     */
    var disposableManager = EMDisposableManager()
    /**
     * Last value given to setUserVisibleHint; onStart and onStop read it to decide whether to fire
     * the visibility callbacks.
     */
    var mIsVisibleToUser = false

    // Function forms of the properties above, which Kotlin callers use too; the JVM names differ
    // so they don't clash with the property accessors Java callers use.
    @JvmName("delegateFn") fun getDelegate(): FragmentDelegate? = delegate
    @JvmName("apiFn") fun getApi(): BIRestService.BIRestApi? = api
    @JvmName("setParentFragmentDelegateFn") fun setParentFragmentDelegate(parent: BIBaseFragment?) { parentFragmentDelegate = parent }
    @JvmName("setDispatchTouchEventFn") fun setDispatchTouchEvent(handler: DispatchTouchEvent?) { dispatchTouchEvent = handler }

    /** Support library 28's Fragment has no requireView(): the view, or an exception when there is none. */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    override fun onDestroy() {
        // Disposing here, once per fragment lifetime, ends any pending subscriptions before the
        // fragment goes away.
        disposableManager.dispose()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be a BIActivity; any other activity makes this cast throw
        // ClassCastException.
        delegate = this.activity as BIActivity
        api = delegate!!.api
    }

    override fun onStart() {
        super.onStart()
        // A tab that was already the visible one when its fragment starts gets becameVisible now,
        // because setUserVisibleHint may have run before the fragment was resumed.
        if (mIsVisibleToUser && this is EMTabFragmentInterface) {
            becameVisible()
        }
    }

    override fun onStop() {
        super.onStop()
        // Mirrors onStart, so a visible tab always gets becameHidden when the fragment stops.
        if (mIsVisibleToUser && this is EMTabFragmentInterface) {
            becameHidden()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        mIsVisibleToUser = isVisibleToUser
        // When not resumed, only the flag is stored and onStart delivers the callback later, so a
        // callback never fires on a fragment that isn't running.
        if (isResumed) {
            if (mIsVisibleToUser) {
                if (this is EMTabFragmentInterface) {
                    becameVisible()
                }
            } else {
                if (this is EMTabFragmentInterface) {
                    becameHidden()
                }
            }
        }
    }

    /**
     * Adds an inline message at the top of the given container and fades it out later; timeout is
     * in seconds and defaults to TOAST_LENGTH.
     */
    @JvmOverloads
    fun showToast(insertBeforeView: ViewGroup, message: String, timeout: Long? = null) {
        val inflater = activity!!.layoutInflater
        val layout = inflater.inflate(R.layout.widget_toast_msg, null)
        val msgTxt = layout.findViewById<EMTextView>(R.id.txtToastMsg)
        msgTxt.text = message
        // Index 0 puts the message above everything already in the container.
        insertBeforeView.addView(layout, 0)
        // Seconds to milliseconds, for example null becomes 5 * 1000 = 5000 ms and 2 becomes 2000
        // ms.
        val finalTimeout = (timeout ?: TOAST_LENGTH) * 1000
        // Handler() binds to the calling thread's Looper, so this must be called from a Looper
        // thread such as the main thread.
        val handler = Handler()
        handler.postDelayed(object : Runnable {
            override fun run() {
                // Slides the view to y = -40 while fading it out over 500 ms; it leaves the
                // container only when the animation ends.
                layout.animate().y(-40f).alpha(0.0f).setDuration(500).setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animator: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        insertBeforeView.removeView(layout)
                    }

                    override fun onAnimationCancel(animator: Animator) {}
                    override fun onAnimationRepeat(animator: Animator) {}
                })
                handler.removeCallbacks(this)
            }
        }, finalTimeout)
    }

    fun showPostPicker() {
        // Settings that contain SO settings get a bottom-sheet picker; otherwise the recognition
        // modal opens straight away and is added to the back stack.
        val settings = BIAppState.getInstance().formSettings
        if (settings.getSOSettings() != null) {
            val dialog = PostSelectSheetDialogFragment()
            dialog.show(this.activity!!.supportFragmentManager, dialog.tag)
        } else {
            (this.activity as BIActivity).showModalView(PostRecognitionModalFragment(), true)
        }
    }

    //region Helpers
    protected fun hideKeyboard(view: View?) {
        // A null view makes this a no-op, as there is no window token to hide from.
        if (view != null) {
            val inputManager = this.activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
    //endregion

    //region Title Bar
    open fun setupActionBar() {}
    /**
     * Passing null for statusBarColor leaves the current status bar colour untouched; omitting it
     * applies the light grey default.
     */
    @JvmOverloads
    fun showActionBar(show: Boolean, statusBarColor: Int? = Color.parseColor("#cccccc")) {
        // Does nothing without an activity or a support action bar.
        if (activity != null) {
            val ab = (activity as AppCompatActivity?)!!.supportActionBar
            if (ab != null) {
                val window = this.activity!!.window
                // The status bar colour is only drawn when the window draws system bar backgrounds
                // and is not translucent, so both flags are set before the colour.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                if (show) {
                    val actionBar = (activity as AppCompatActivity?)!!.supportActionBar
                    actionBar?.show()
                    // Subclass hook, run only after the bar is shown, so it can fill the visible
                    // bar.
                    setupActionBar()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && statusBarColor != null) {
                        window.statusBarColor = statusBarColor
                    }
                } else {
                    val actionBar = (activity as AppCompatActivity?)!!.supportActionBar
                    actionBar?.hide()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && statusBarColor != null) {
                        window.statusBarColor = statusBarColor
                    }
                }
            }
        }
    }

    /**
     * Replaces the toolbar's contents with a freshly inflated custom layout, built from the left
     * and right tool items plus a title area.
     */
    fun titleBarSetupForModal(toolbar: Toolbar, options: TBOptions) {
        toolbar.removeAllViews()
        // Zero insets let the custom layout span the full toolbar width.
        toolbar.setContentInsetsAbsolute(0, 0)
        val view = LayoutInflater.from(activity as Context?).inflate(R.layout.toolbar_custom, null)
        val customViewContainer = view.findViewById<LinearLayout>(R.id.customViewContainer)
        val rightToolbar = view.findViewById<LinearLayout>(R.id.rightToolbar)
        val leftToolbar = view.findViewById<LinearLayout>(R.id.leftToolbar)
        val searchField = view.findViewById<EMEditText>(R.id.searchField)

        val txtTitle = view.findViewById<EMTextView>(R.id.txtTitle)

        // Setup Left Toolbar Area
        leftToolbar.removeAllViews()
        rightToolbar.removeAllViews()
        val leftViews = ArrayList<View?>()
        for (tbToolItem in options.leftOptions) {
            // Items for which setupTBToolItem returns null are skipped, so a left or right area
            // can end up empty.
            val v = TBOptions.setupTBToolItem(activity as Activity?, tbToolItem, TBLocation.Left)
            if (v != null) {
                leftViews.add(v)
            }
        }
        for (v in leftViews) {
            leftToolbar.addView(v)
        }

        // Setup Right Toolbar Area
        val rightViews = ArrayList<View?>()
        for (tbToolItem in options.rightOptions) {
            val v = TBOptions.setupTBToolItem(activity as Activity?, tbToolItem, TBLocation.Right)
            if (v != null) {
                rightViews.add(v)
            }
        }

        // Add tool button items to toolbar
        for (v in rightViews) {
            rightToolbar.addView(v)
        }
        // Title modes are checked in order: search wins over a custom title view, which wins over
        // plain text. Search mode leaves the toolbar background colour unchanged.
        if (options.showSearch) {
            searchField.visibility = View.VISIBLE
            txtTitle.visibility = View.GONE
            searchField.requestFocus()
            searchField.setCompoundDrawablesWithIntrinsicBounds(EMDrawingUtils.resizeDrawable(activity as Context?, resources.getDrawable(R.drawable.search_icon), 60, 60), null, null, null)
            searchField.setHintTextColor(resources.getColor(R.color.white))
        } else if (options.titleCustomView != null) {
            txtTitle.visibility = View.GONE
            searchField.visibility = View.GONE
            // Taps on the custom title view run dropdownClickAction with a null argument, if one
            // is set.
            options.titleCustomView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (options.dropdownClickAction != null) {
                        options.dropdownClickAction.callback(null)
                    }
                }
            })
            customViewContainer.removeAllViews()
            customViewContainer.addView(options.titleCustomView)
            // titleBarColor and titleTextColor are colour resource ids resolved through resources,
            // not colour values.
            toolbar.setBackgroundColor(resources.getColor(options.titleBarColor))
            view.setBackgroundColor(resources.getColor(options.titleBarColor))
        } else {
            txtTitle.visibility = View.VISIBLE
            searchField.visibility = View.GONE
            txtTitle.text = options.titleText
            txtTitle.setTextColor(resources.getColor(options.titleTextColor))
            toolbar.setBackgroundColor(resources.getColor(options.titleBarColor))
            view.setBackgroundColor(resources.getColor(options.titleBarColor))
        }
        toolbar.addView(view)
    }
    //endregion

    open fun backButtonWasClicked() {
        // backFragment's getter here always returns null, so this base version logs; subclasses
        // that need back navigation override this method.
        if (backFragment != null) {
            requestFragmentChange(backFragment)
        } else {
            Log.i(TAG, "UNCAUGHT BACK BUTTON PRESS")
        }
    }

    fun clearFragmentManagerBackStack() {
        val fragmentManager = activity!!.supportFragmentManager
        // The count is read once up front, so the loop posts exactly one pop per entry that
        // existed when the call began.
        val entryCount = fragmentManager.backStackEntryCount
        for (i in 0 until entryCount) {
            // popBackStack is asynchronous, so the stack may not be empty yet when this method
            // returns.
            fragmentManager.popBackStack()
        }
    }

    val backFragment: Fragment?
        get() = null

    fun requestFragmentChange(fragment: Fragment?) {
        if (delegate != null) {
            // Always asks for a plain replacement (onTop = false).
            delegate!!.requestFragmentChange(fragment, false)
        }
    }

    /**
     * Contract the host activity fulfils; onCreate gets it by casting the activity to BIActivity.
     */
    interface FragmentDelegate {
        val activeTabFragment: BIBaseFragment?
        val api: BIRestService.BIRestApi?
        fun requestFragmentChange(fragment: Fragment?, onTop: Boolean)
        fun showModalView(modalFragment: Fragment, addToBackStack: Boolean)
        fun hideModalView(hideAllModalViews: Boolean)
        fun changeActiveTab(tabValue: BIAppState.TabValues)
        fun titleBarSetup(options: TBOptions)
        fun requestViewBack()
        fun showActivityIndicator()
        fun hideActivityIndicator()
    }

    fun setBackgroundColor(view: View, color: Int) {
        // With a background drawable, it is tinted instead of replaced so that its shape and
        // transparency stay.
        if (view.background != null) {
            val wrappedDrawable = view.background
            // Multiplying by black zeroes every RGB channel and then adding color makes each
            // pixel's RGB exactly color's, for example 0xFF336699 gives 33/66/99, while the
            // drawable's alpha stays.
            val porterduffColorFilter = LightingColorFilter(Color.BLACK, color)
            // mutate stops the filter from reaching other drawables that share this drawable's
            // state.
            val mutableDrawable = wrappedDrawable.mutate()
            mutableDrawable.colorFilter = porterduffColorFilter
            view.background = wrappedDrawable
        } else {
            view.setBackgroundColor(color)
        }
    }

    /**
     * Focus listener that keeps the bottom toolbar in step with the given field; the focused view
     * must be an EMEditText because of the cast below.
     */
    fun getFocusListenerForInput(emEditText: EMEditText, maxInputSize: Int): View.OnFocusChangeListener {
        return object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                val biActivity = this@BIBaseFragment.activity as BIActivity
                if (hasFocus) {
                    // On gaining focus the counter shows the field's current length against the
                    // limit; on losing focus the keyboard is hidden.
                    biActivity.updateBottomToolbarInputLengthCount(maxInputSize, (v as EMEditText).`val`().length)
                } else {
                    BIActivity.hideKeyboard(biActivity)
                }
                val bottomToolbar = biActivity.bottomToolbar
                // Either way the toolbar targets this field, and its close button is visible only
                // while the field has focus.
                bottomToolbar?.setDelegateET(emEditText)
                bottomToolbar?.setBtnCloseVisible(hasFocus)
            }
        }
    }

    fun getTextWatcherForInput(maxInputSize: Int, callback: Callback?): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable) {
                // Text within the limit reports to the callback and updates the counter. Longer
                // text, for example 11 characters with a limit of 10, is only logged; it is not
                // trimmed and the callback is not run.
                if (editable.length <= maxInputSize) {
                    if (callback != null) {
                        callback.callback(editable)
                    }
                    val biActivity = this@BIBaseFragment.activity as BIActivity
                    biActivity.updateBottomToolbarInputLengthCount(maxInputSize, editable.length)
                } else {
                    Log.d(TAG, "afterTextChanged: CANNOT EXCEED MAX LENGTH")
                }
            }
        }
    }

    companion object {
        val TAG = "BIBaseFragment"
        /**
         * Default toast duration in seconds; showToast converts it to milliseconds.
         */
        val TOAST_LENGTH = 5L

        /**
         * Sets up EditText fields to detect and report when validation state changes
         *
         * @param emEditTexts           Fields to watch
         * @param textChangedCallback Callback receiving the validation state on text change
         */
        fun changeValidationDetection(emEditTexts: List<EMEditText>, textChangedCallback: Callback?) {
            // One watcher is shared by all fields, so an edit in any field re-checks every field,
            // not just the one edited.
            val textWatcher: TextWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) {
                    textChangedCallback?.callback(checkFieldsValid(emEditTexts))
                }
            }
            for (emEditText in emEditTexts) {
                // Only fields whose inputType equals TYPE_CLASS_PHONE exactly get the extra
                // formatting watcher. Its callback reports validity as well, alongside the shared
                // watcher added next.
                if (emEditText.inputType == TYPE_CLASS_PHONE) {
                    val phoneTextWatcher = AmendablePhoneNumberFormattingTextWatcher()
                    phoneTextWatcher.setTextChangedCallback(object : Callback {
                        override fun callback(params: Any?) {
                            textChangedCallback?.callback(checkFieldsValid(emEditTexts))
                        }
                    })
                    emEditText.addTextChangedListener(phoneTextWatcher)
                }
                emEditText.addTextChangedListener(textWatcher)
            }
        }

        private fun checkFieldsValid(emEditTexts: List<EMEditText>): Boolean {
            // Stops at the first invalid field; an empty list counts as valid.
            for (emEditText in emEditTexts) {
                if (!emEditText.isValid) {
                    return false
                }
            }
            return true
        }
    }
}
