/*
 * Signs the user in from an activation screen, either with an activation key or with a username
 * and password. onViewCreated wires the Activate button and the keyboard Done actions on the key
 * and password fields, and each of them leads to validateActivation. validateActivation picks the
 * request, runs it on a new thread and delivers the result on the main thread to completeLogin or
 * loginFailure. The subscription is kept in loginDisposable so that onDestroy can cancel it.
 * completeLogin stores the user, leaves this screen, starts the main screen and registers for push
 * once.
 */
package com.fenlavo.brandintegrity.fragments.security

import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView

import butterknife.ButterKnife

import com.brandintegrity.R
import com.crashlytics.android.Crashlytics
import com.fenlavo.brandintegrity.activities.BIActivity
import com.fenlavo.brandintegrity.comms.BIAppState
import com.fenlavo.brandintegrity.comms.BIUtil
import com.fenlavo.brandintegrity.comms.utils.PermissionsUtil
import com.fenlavo.brandintegrity.fragments.activity.ActivityFragment
import com.fenlavo.brandintegrity.fragments.base.BIBaseFragment
import com.fenlavo.brandintegrity.models.User
import com.fenlavo.brandintegrity.models.request.ActivationCodeReq
import com.fenlavo.brandintegrity.models.request.ActivationReq
import com.fenlavo.brandintegrity.models.response.ActivationRes
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.utils.EMIntentUtils
import com.fenlavo.emoba.widgets.controls.EMButton
import com.fenlavo.emoba.widgets.controls.EMEditText
import com.fenlavo.emoba.widgets.modals.EMDialog
import com.google.firebase.iid.FirebaseInstanceId

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

class ActivateFragment : BIBaseFragment() {

    /**
     * Holds the subscription of the latest authentication call. Each new call overwrites it, and
     * onDestroy disposes it so that a response arriving after destruction is not delivered.
     */
    private var loginDisposable: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_activation, container, false)
        // ButterKnife binds this fragment to the inflated view, but the code below still looks up
        // every view with findViewById.
        ButterKnife.bind(this, view)
        return view
    }

    override fun onDestroy() {
        loginDisposable?.dispose()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<EMButton>(com.fenlavo.brandintegrityandroid.R.id.btnActivate)?.setOnClickListener({
            this.validateActivation()
        })

        // Hands permission handling for the host activity to PermissionsUtil. The callback is
        // empty, so nothing here waits on the outcome.
        PermissionsUtil.handlePermissions(activity, Callback {

        })

        // handle company name "Next" button
        requireView().findViewById<EMEditText>(com.fenlavo.brandintegrityandroid.R.id.etCompanyName)?.setOnEditorActionListener { _, actionId, _ ->

            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                // Focuses the activation key field, then sends it a synthetic down and up touch at
                // (0,0) so it gets the same touch handling as a real tap.
                requireView().findViewById<EMEditText>(com.fenlavo.brandintegrityandroid.R.id.etActivationKey)!!.requestFocus()
                requireView().findViewById<EMEditText>(com.fenlavo.brandintegrityandroid.R.id.etActivationKey)!!.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0f, 0f, 0))
                requireView().findViewById<EMEditText>(com.fenlavo.brandintegrityandroid.R.id.etActivationKey)!!.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0f, 0f, 0))
            }

            // Returning false leaves the action unconsumed, so the default editor handling still
            // runs after this listener.
            false
        }

        // handle activation key "Done" button
        requireView().findViewById<EMEditText>(com.fenlavo.brandintegrityandroid.R.id.etActivationKey)?.setOnEditorActionListener { _, actionId, _ ->

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                this.validateActivation()
            }

            false
        }

        // handle password "Done" button
        requireView().findViewById<EMEditText>(com.fenlavo.brandintegrityandroid.R.id.etPassword)?.setOnEditorActionListener { _, actionId, _ ->

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                this.validateActivation()
            }

            false
        }

        // The !! requires the layout to contain this button. Without it, view setup throws here.
        requireView().findViewById<EMButton>(com.fenlavo.brandintegrityandroid.R.id.btnForgotPassword)!!.setOnClickListener({
           EMIntentUtils.showURL(activity!!.applicationContext, BIAppState.forgotPasswordLink)
        })

        requireView().findViewById<ImageView>(com.fenlavo.brandintegrityandroid.R.id.btnHelpLink)!!.setOnClickListener({
            EMIntentUtils.showURL(activity!!.applicationContext, "https://support.example/hc/en-us/articles/115000374233")
        })
    }

    private fun validateActivation() {

        // Demo mode ignores all input and the network: it marks the user logged in and pops only
        // one screen.
        if (BIAppState.inDemoMode) {
            BIUtil.get(activity).setLoggedIn()
            fragmentManager?.popBackStack()
            return
        }

        val username = requireView().findViewById<EMEditText>(com.fenlavo.brandintegrityandroid.R.id.etUsername)!!.`val`()
        val password = requireView().findViewById<EMEditText>(com.fenlavo.brandintegrityandroid.R.id.etPassword)!!.`val`()
        val activationKey = requireView().findViewById<EMEditText>(com.fenlavo.brandintegrityandroid.R.id.etActivationKey)!!.`val`()
        requireView().findViewById<EMEditText>(com.fenlavo.brandintegrityandroid.R.id.etPhoneNumber)!!.`val`()

        // A key alone is enough; without one, both username and password must be non-empty. For
        // example, username "a", password "" and key "" lead to the warning dialog.
        if (((username != "") && (password != "")) || (activationKey != "")) {

            // When a key and credentials are both filled in, the key wins and the credentials are
            // ignored.
            if (activationKey != "") {
                // The indicator is shown on subscribe and hidden in doOnComplete, which runs only
                // on success; loginFailure hides it on error. If api is null, the safe calls skip
                // the whole chain and nothing visible happens.
                api?.authenticateWithCode(ActivationCodeReq(activationKey))?.subscribeOn(Schedulers.newThread())?.observeOn(AndroidSchedulers.mainThread())?.doOnSubscribe({
                    delegate!!.showActivityIndicator()
                })?.doOnComplete({
                    delegate!!.hideActivityIndicator()
                })?.subscribe(object : Observer<ActivationRes> {
                    override fun onComplete() {
                    }

                    override fun onSubscribe(d: Disposable) {
                        Timber.d("onSubscribe: ")
                        // Keeps the disposable so onDestroy can cancel this request.
                        loginDisposable = d
                    }

                    override fun onError(e: Throwable) {
                        loginFailure(e)

                    }

                    override fun onNext(value: ActivationRes) {
                        completeLogin(value)
                    }
                })

            } else {
                // This is the same pipeline as the key branch, but it sends an ActivationReq built
                // from the username and password.
                api?.authenticate(ActivationReq.get().setUsername(username).setPassword(password))?.subscribeOn(Schedulers.newThread())?.observeOn(AndroidSchedulers.mainThread())?.doOnSubscribe({
                    delegate!!.showActivityIndicator()
                })?.doOnComplete({
                    delegate!!.hideActivityIndicator()
                })?.subscribe(object : Observer<ActivationRes> {
                    override fun onComplete() {
                    }

                    override fun onSubscribe(d: Disposable) {
                        Timber.d("onSubscribe: ")
                        loginDisposable = d
                    }

                    override fun onError(e: Throwable) {
                        loginFailure(e)

                    }

                    override fun onNext(value: ActivationRes) {
                        completeLogin(value)
                    }
                })
            }
        } else {
            Timber.d("validateActivation: ERROR: must fill in all fields")

            // Shown when neither a key nor a complete username and password pair was entered; no
            // request is made.
            EMDialog.EMDialogBuilder(activity,
                    EMDialog.ModalType.Warning).setTitle("Warning!").setOkBtnText("Ok")
                    .setMsg("You must fill in either both Username and Password fields or enter an Activation Key")
                    .build().show()
        }
    }

    fun completeLogin(value: ActivationRes) {
        Timber.d("onNext: " + value.toString())

        try {
            // Only the user id from the response is kept; the other three User fields are empty
            // strings.
            BIAppState.getInstance().currUser = User(value.userInfo!!.userId, "", "", "")
            // Resets the shared ActivityFragment.fetchedCurrUser flag before the new user is saved
            // and marked logged in.
            ActivityFragment.fetchedCurrUser = false
            BIUtil.get(activity).saveUser()
            BIUtil.get(activity).setLoggedIn()
            // Pops twice, removing this fragment and the entry below it. The pops are wrapped
            // separately so that an IllegalStateException from them still lets initializeMain run.
            try {
                fragmentManager?.popBackStack()
                fragmentManager?.popBackStack()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
            (activity as BIActivity).initializeMain()

            // Registration runs only while didRegisterForPush is false. If no token is stored and
            // Firebase returns null, the method returns without registering, so a later login
            // tries again.
            if (!BIUtil.get(activity).didRegisterForPush) {

                if (BIUtil.get(activity).currentDeviceToken == null) {
                    val token = FirebaseInstanceId.getInstance().getToken();
                    if (token == null) {
                        return
                    }
                    BIUtil.get(activity).currentDeviceToken = token;
                }

                // didRegisterForPush is set only inside the callback, once the push id has been
                // created, and then the stored token is sent.
                BIUtil.get(activity).createBIPushNotificationId(activity, Callback {

                    BIUtil.get(activity).didRegisterForPush = true;
                    BIUtil.get(activity).updateBIPushNotification(activity, BIUtil.get(activity).currentDeviceToken)
                })
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * Handles any error from either request. It hides the indicator itself, because doOnComplete
     * does not run on error, logs the error to Crashlytics and shows the same "Invalid
     * Credentials" dialog whatever the cause.
     */
    fun loginFailure(e: Throwable) {
        e.printStackTrace()
        delegate?.hideActivityIndicator()
        Crashlytics.logException(e)
        EMDialog.EMDialogBuilder(activity,
                EMDialog.ModalType.Warning).setTitle("Warning!").setMsg("Invalid Credentials")
                .setupOkButton("OK", Callback { })
                .build().show()
    }
}
