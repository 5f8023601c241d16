/*
 * Modal for editing where notifications go: an email, a phone number and an SMS switch. On the
 * first resume the fields are filled from BIAppState. Validation of the two text fields drives
 * saveBtnEnabled and rebuilds the toolbar, so the Save button follows the validation state. Save
 * reads the current field values, wraps them in NotificationSettings, stores them through BIUtil
 * and dismisses; Cancel only dismisses.
 */
package com.fenlavo.brandintegrity.fragments.notifications

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch

import butterknife.ButterKnife

import com.brandintegrity.R
import com.fenlavo.brandintegrity.comms.BIAppState
import com.fenlavo.brandintegrity.comms.BIUtil
import com.fenlavo.brandintegrity.fragments.base.BIBaseFragment
import com.fenlavo.brandintegrity.fragments.base.BIBaseModalFragment
import com.fenlavo.brandintegrity.models.NotificationSettings
import com.fenlavo.brandintegrity.models.toolbar.TBOptions
import com.fenlavo.brandintegrity.models.toolbar.TBTool
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.widgets.controls.EMEditText

import java.util.ArrayList

class NotificationSettingsModalFragment : BIBaseModalFragment() {

    /**
     * Starts false, so Save is disabled until validation first reports. It is nullable because the
     * callback casts its argument with as Boolean?.
     */
    private var saveBtnEnabled: Boolean? = false

    /**
     * Stops later resumes, such as returning from another screen, from overwriting what the user
     * has already typed.
     */
    private var fieldsLoaded = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_modal_notification_settings, container, false)

        ButterKnife.bind(this, rootView)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val ets: List<EMEditText> = listOf<EMEditText>(requireView().findViewById<EMEditText>(com.fenlavo.brandintegrityandroid.R.id.etEmail),
            requireView().findViewById<EMEditText>(com.fenlavo.brandintegrityandroid.R.id.etPhone))

        // Each validation report replaces the flag and rebuilds the whole toolbar, since a tool's
        // enabled state is fixed when the toolbar is built.
        BIBaseFragment.changeValidationDetection(ArrayList(ets),object : Callback{
            override fun callback(o: Any?) {
                saveBtnEnabled = o as Boolean?
                setupActionBar()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Shows the modal's action bar in the primary color before setupActionBar fills it.
        showActionBar(true, resources.getColor(R.color.colorPrimary))
        setupActionBar()

        // The fields are filled from BIAppState on the first resume only. A stored
        // notification settings email overrides the user's own email.
        if (fieldsLoaded) return
        fieldsLoaded = true
        if (BIAppState.getInstance().currUserModel != null) {
            requireView().findViewById<EMEditText>(com.fenlavo.brandintegrityandroid.R.id.etEmail)?.setText(BIAppState.getInstance().currUserModel.email)
        }

        if (BIAppState.getInstance().notificationSettings != null) {
            requireView().findViewById<EMEditText>(com.fenlavo.brandintegrityandroid.R.id.etEmail)?.setText(BIAppState.getInstance().notificationSettings.email)
            requireView().findViewById<EMEditText>(com.fenlavo.brandintegrityandroid.R.id.etPhone)?.setText(BIAppState.getInstance().notificationSettings.phoneNumber)
            requireView().findViewById<Switch>(com.fenlavo.brandintegrityandroid.R.id.swSMSToggle)?.setChecked(BIAppState.getInstance().notificationSettings.receiveSMS)
        }
    }

    /**
     * Runs on every resume and every validation report, and does nothing without a delegate.
     */
    override fun setupActionBar() {
        if (getDelegate() != null) {
            val cancelAction = object : Callback {
                override fun callback(o: Any?) {
                    dismiss()
                }
            }
            val saveAction = object : Callback {
                override fun callback(o: Any?) {
                    val util = BIUtil.get(context)

                    // Values are read when Save is tapped, not when the toolbar is built, so the
                    // latest edits are the ones saved.
                    val email = requireView().findViewById<EMEditText>(com.fenlavo.brandintegrityandroid.R.id.etEmail)!!.`val`()
                    val phone = requireView().findViewById<EMEditText>(com.fenlavo.brandintegrityandroid.R.id.etPhone)!!.`val`()
                    val receiveSMS = requireView().findViewById<Switch>(com.fenlavo.brandintegrityandroid.R.id.swSMSToggle)!!.isChecked
                    val notificationSettings = NotificationSettings(email, phone, receiveSMS)

                    util.saveNotificationSettings(notificationSettings)

                    dismiss()
                }
            }

            val textColor = resources.getColor(R.color.colorPrimary)
            val tbocLeftTools = ArrayList(listOf<TBTool>(TBTool(TBOptions.ToolType.TextBtn, "Cancel", textColor, cancelAction)))
            // Save gets a disabled color and the current saveBtnEnabled flag; Cancel stays always
            // enabled.
            val tbocRightTools = ArrayList(listOf<TBTool>(TBTool(TBOptions.ToolType.TextBtn, "Save", textColor, BIAppState.secondaryDisabledColor, saveAction, saveBtnEnabled)))
            val tbOptions = TBOptions(tbocLeftTools, tbocRightTools, R.color.text_color_dk_gray, R.color.list_bg, "Communication Settings")

            // The toolbar comes from this modal's own layout, and the !! requires that view to
            // exist.
            val toolbar = requireView().findViewById<Toolbar>(com.fenlavo.brandintegrityandroid.R.id.toolbar)!!

            titleBarSetupForModal(toolbar, tbOptions)
        }
    }
}
