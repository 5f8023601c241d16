/*
 * Runs a modal list screen that, depending on `type`, fills the inherited `items` with form cells
 * for editing profile attributes or changing the password, and builds the toolbar tools kept in
 * `titleBarOptions`. A caller sets `type` (plus `userData`, `profile` and
 * `gallerySelectionCallback` as needed) before the view exists; `onViewCreated` then calls
 * `setupFragmentForType`. The toolbar changes only when `setupActionBar` applies
 * `titleBarOptions`. Save tools call `updateProfileAttributes` or `updatePassword`. These swap
 * Save for a "Saving" label, build a request from the form, send it through `BIDataService` and
 * show a result dialog. `setupSaveButton` puts Save back. The request builders read cells by enum
 * ordinal, so the cell order and the enums must stay in step.
 */
package com.fenlavo.brandintegrity.fragments.profile

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ListView
import com.brandintegrity.R
import com.fenlavo.brandintegrity.activities.BIActivity
import com.fenlavo.brandintegrity.comms.BIDataService
import com.fenlavo.brandintegrity.comms.BIUtil
import com.fenlavo.brandintegrity.fragments.base.BIBaseModalListFragment
import com.fenlavo.brandintegrity.fragments.security.ActivateFragment
import com.fenlavo.brandintegrity.models.cells.FormEditCell
import com.fenlavo.brandintegrity.models.cells.FormLinkCell
import com.fenlavo.brandintegrity.models.cells.FormSpaceCell
import com.fenlavo.brandintegrity.models.cells.FormViewOnlyCell
import com.fenlavo.brandintegrity.models.request.UpdatePasswordReq
import com.fenlavo.brandintegrity.models.request.UpdateUserDataAttributeModel
import com.fenlavo.brandintegrity.models.response.ProfileAttributeRes
import com.fenlavo.brandintegrity.models.toolbar.TBOptions
import com.fenlavo.brandintegrity.models.toolbar.TBTool
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.widgets.controls.EMEditText
import com.fenlavo.emoba.widgets.modals.EMDialog

class ProfileSettingsFragment : BIBaseModalListFragment() {

    /**
     * Source for the Edit Profile rows and for the attribute ids sent on save; while null, the
     * EditProfile setup adds nothing.
     */
    var userData: ProfileAttributeRes? = null
    /**
     * Must be set before a profile save succeeds, since the success path calls `setupProfile` on
     * it with `!!`.
     */
    internal var profile: ProfileFragment? = null
    /**
     * Invoked with `!!` by the "change profile picture" link, so it must be set whenever
     * EditProfile rows are shown.
     */
    var gallerySelectionCallback: Callback? = null
    /**
     * Read once in `onViewCreated`; assigning it later does not rebuild the rows.
     */
    var type: SettingsFragmentType? = null
    /**
     * Replaced as a whole by `setRightOptions` during save, then re-applied through
     * `setupActionBar`.
     */
    internal var titleBarOptions: TBOptions? = null

    /**
     * Pushes the current `titleBarOptions` into this view's toolbar and does nothing while they
     * are null; it uses `view!!`, so it must run only after the view is created.
     */
    internal var setupActionBar: Callback = object : Callback {
        override fun callback(obj: Any?) {
            val options = titleBarOptions
            if (options != null) {
                titleBarSetupForModal(view!!.findViewById(com.fenlavo.brandintegrityandroid.R.id.toolbar) as Toolbar, options)
            }
        }
    }

    /**
     * Ordinals are used as indexes into `items`, matching the order of the EditProfile rows; e.g.
     * Location.ordinal is 4, the fifth row added.
     */
    enum class ProfileFields {
        FirstName,
        LastName,
        Email,
        Username,
        Location,
        Department,
        PhoneNumber,
        Language
    }

    /**
     * Ordinals 0–2 are used as child indexes in the ListView when the password form is read.
     */
    enum class passwordFields {
        CurrentPassword,
        NewPassword,
        ConfirmPassword
    }

    enum class SettingsFragmentType {
        EditProfile,
        ChangePassword,
        CommunicationSettings,
        EditSubscriptions,
        ChangeProfilePic
    }


    /**
     * Closes the modal and hides the activity's bottom toolbar; it assumes the host is a
     * `BIActivity`.
     */
    override fun onBackPressed() {
        dismiss()
        (activity as BIActivity).hideBottomToolbar()
    }


    /**
     * Does nothing while the base class's `delegate` is null, so toolbar updates wait until one is
     * attached.
     */
    override fun setupActionBar() {
        if (delegate != null){
            setupActionBar.callback(null)
        }
    }

    override fun onResume() {
        super.onResume()
        showActionBar(true, resources.getColor(R.color.colorPrimary))
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pan mode keeps the layout from resizing while the keyboard covers the form; `onDestroy`
        // restores resize mode.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        // With no `type`, no rows or toolbar options are set up.
        type?.let { setupFragmentForType(it) }
    }


    override fun onDestroy() {
        super.onDestroy()
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }


    /**
     * Fills `items` and `titleBarOptions` for one screen variant. The toolbar is not redrawn here;
     * the options reach it only when `setupActionBar` runs.
     */
    fun setupFragmentForType(type: SettingsFragmentType){
        // Resolved here because `TBTool` takes a colour value for the Cancel and Save labels;
        // `activity` must be attached.
        val color = ContextCompat.getColor(activity!!.applicationContext, R.color.primary_button_color)
        when (type) {
            ProfileSettingsFragment.SettingsFragmentType.EditProfile -> {
                // EditProfile needs loaded user data; when `userData` is null, items and toolbar
                // options stay as they were.
                userData?.let {
                    val ud: ProfileAttributeRes = it
                    items.clear()

                    // The row order below must match `ProfileFields`, because
                    // `buildUpdateProfileReq` reads rows 0,1,2,4,5,6 by those ordinals and casts
                    // them to `FormEditCell`.
                    items.add(FormEditCell(ud.firstName.AttributeDefinitionName, ud.firstName.Value))
                    items.add(FormEditCell(ud.lastName.AttributeDefinitionName, ud.lastName.Value))
                    items.add(FormEditCell(ud.email.AttributeDefinitionName, ud.email.Value))
                    items.add(FormViewOnlyCell(ud.username.AttributeDefinitionName, ud.username.Value))
                    items.add(FormEditCell(ud.location.AttributeDefinitionName, ud.location.Value))
                    items.add(FormEditCell(ud.department.AttributeDefinitionName, ud.department.Value))
                    items.add(FormEditCell(ud.phoneNumber.AttributeDefinitionName, ud.phoneNumber.Value, R.color.text_color_med_gray, null, false, true))
                    items.add(FormViewOnlyCell(ud.displayName.AttributeDefinitionName, ud.displayName.Value))

                    // The spacer and the links come after the eight form rows, so they do not
                    // shift the ordinals the save path relies on.
                    items.add(FormSpaceCell(10))
                    // Opens a new instance of this fragment as a modal for the password form,
                    // passing along the same user data.
                    items.add(FormLinkCell(resources.getString(R.string.change_password), {
                        var fragment = ProfileSettingsFragment()
                        fragment.userData = ud
                        fragment.type = SettingsFragmentType.ChangePassword
                        (context as BIActivity).showModalView(fragment, true)

                    }))
                    items.add(FormLinkCell(resources.getString(R.string.change_profile_picture), {
                        gallerySelectionCallback!!.callback(null)
                    }))
                    items.add(FormLinkCell(resources.getString(R.string.logout), {
                        // Asks for confirmation before logging out; nothing is cleared unless the
                        // user picks Ok.
                        var dialog = EMDialog.EMDialogBuilder(activity, EMDialog.ModalType.Message).setTitle("Logout")
                                .setupOkButton("Ok", {
                                    // Logout steps run only in the callback of the
                                    // push-registration removal. They pop the back stack, mark the
                                    // user logged out, clear stored data and switch to
                                    // `ActivateFragment`.
                                    BIUtil.get(activity).deletePushRegistrationId(activity, {
                                        activity?.supportFragmentManager?.popBackStack()
                                        BIUtil.get(activity).setLoggedOut()
                                        BIUtil.get(activity).clearLS()
                                        requestFragmentChange(ActivateFragment())
                                    })
                                })
                                .setCancelBtnText("Cancel")
                                .setMsg(getString(R.string.logout_confirm_msg))
                                .build()
                        dialog.show()
                    }))

                    // Refreshes the list so the new rows appear; with no adapter yet, the rows
                    // still show once the base class binds `items`.
                    adapter?.notifyDataSetChanged()

                    var leftTools = mutableListOf(TBTool(TBOptions.ToolType.TextBtn, "Cancel", color, {
                        activity?.supportFragmentManager?.popBackStack()
                    }))

                    var rightTools = mutableListOf(TBTool(TBOptions.ToolType.TextBtn, "Save", color, {
                        updateProfileAttributes()
                    }))
                    // Stored only; the bar shows Cancel/Save with the "Edit Profile" title once
                    // `setupActionBar` applies it.
                    titleBarOptions = TBOptions(leftTools, rightTools, R.color.text_color_dk_gray, R.color.list_bg, "Edit Profile")



                }
            }
            ProfileSettingsFragment.SettingsFragmentType.ChangePassword ->{
                items.clear()

                // Three editable rows whose positions match `passwordFields`;
                // `buildUpdatePasswordReq` reads them through the ListView's children.
                items.add(FormEditCell(resources.getString(R.string.current_password), "Enter Current Password", true))
                items.add(FormEditCell(resources.getString(R.string.new_password), "Enter New Password", true))
                items.add(FormEditCell(resources.getString(R.string.confirm_password), "Enter Confirm Password", true))
                adapter?.notifyDataSetChanged()

                var leftTools = mutableListOf(TBTool(TBOptions.ToolType.TextBtn, "Cancel", color, {
                    activity?.supportFragmentManager?.popBackStack()
                }))

                var rightTools = mutableListOf(TBTool(TBOptions.ToolType.TextBtn, "Save", color, {
                    updatePassword()
                }))
                titleBarOptions = TBOptions(leftTools, rightTools, R.color.text_color_dk_gray, R.color.list_bg, "Change Password")
            }
            // These variants leave `items` and `titleBarOptions` unchanged.
            ProfileSettingsFragment.SettingsFragmentType.CommunicationSettings -> {

            }
            ProfileSettingsFragment.SettingsFragmentType.EditSubscriptions -> {

            }
            ProfileSettingsFragment.SettingsFragmentType.ChangeProfilePic -> {

            }
        }
    }



    /**
     * Sends a password change. It first swaps Save for a "Saving" label that has no action, so the
     * bar shows progress. Every path that does not leave the screen restores Save through
     * `setupSaveButton`.
     */
    fun updatePassword(){
        // Show Loading Indicator
        titleBarOptions = titleBarOptions?.setRightOptions(listOf(TBTool(TBOptions.ToolType.TextBtn, "Saving", R.color.text_color_med_gray, null)))
        setupActionBar()

        // Null means validation failed; the user has already seen a dialog explaining why.
        var req = buildUpdatePasswordReq()
        if (req != null) {
            BIDataService.get(context).updateProfilePassword(api, req, {
                // A non-null result counts as success, and closing the dialog pops this screen off
                // the back stack.
                if (it != null){
                    // success
                    EMDialog.EMDialogBuilder(activity, EMDialog.ModalType.Warning).setTitle("Password Updated")
                            .setupOkButton("Ok", {
                                activity?.supportFragmentManager?.popBackStack()
                            })
                            .setMsg("Password updated.")
                            .build().show()
                } else {
                    // error
                    EMDialog.EMDialogBuilder(activity, EMDialog.ModalType.Warning).setTitle("Error!")
                            .setupOkButton("Ok", {
                                // After an error, Save comes back only when the dialog is
                                // dismissed, so the user can retry with the same entries.
                                setupSaveButton({
                                    updatePassword()
                                })
                            })
                            .setMsg("An error occurred processing your request. Please try again later. If this issue persists please contact support at _.")
                            .build().show()
                }
            })
        } else {
            setupSaveButton({
                updatePassword()
            })
        }
    }


    /**
     * Saves the edited attributes the same way as `updatePassword`, but on success it stays on
     * screen: it refreshes the parent profile and then restores Save.
     */
    fun updateProfileAttributes(){
        // Show Loading Indicator
        titleBarOptions = titleBarOptions?.setRightOptions(listOf(TBTool(TBOptions.ToolType.TextBtn, "Saving", R.color.text_color_med_gray, null)))
        setupActionBar()


        var list = buildUpdateProfileReq()
        if (list != null) {
            BIDataService.get(context).updateProfileAttributes(api, list, {
                if (it != null){
                    // success
                    profile!!.setupProfile()
                    EMDialog.EMDialogBuilder(activity, EMDialog.ModalType.Warning).setTitle("Profile Updated")
                            .setupOkButton("Ok", {
                                setupSaveButton({
                                    updateProfileAttributes()
                                })
                            })
                            .setMsg("Profile values updated.")
                            .build().show()
                } else {
                    // error
                    EMDialog.EMDialogBuilder(activity, EMDialog.ModalType.Warning).setTitle("Error!")
                            .setupOkButton("Ok", {
                                setupSaveButton({
                                    updateProfileAttributes()
                                })
                            })
                            .setMsg("An error occurred processing your request. Please try again later. If this issue persists please contact support at _.")
                            .build().show()
                }
            })
        } else {
            setupSaveButton({
                updateProfileAttributes()
            })
        }
    }

    /**
     * Replaces every right-hand tool with one Save button that runs `callback`, then redraws the
     * bar; `activity` must be attached to resolve the colour.
     */
    fun setupSaveButton(callback: Callback){
        val color = ContextCompat.getColor(activity!!.applicationContext, R.color.primary_button_color)
        titleBarOptions = titleBarOptions?.setRightOptions(listOf(TBTool(TBOptions.ToolType.TextBtn, "Save", color, {
            callback.callback(null)
        })))
        setupActionBar()
    }

    /**
     * Builds one id/value pair per editable attribute, taking ids from `userData` and values from
     * the row cells. It returns an empty list when `userData` is null or no rows exist. The casts
     * throw if the rows are not the EditProfile layout.
     */
    private fun buildUpdateProfileReq(): MutableList<UpdateUserDataAttributeModel> {
        var req = mutableListOf<UpdateUserDataAttributeModel>()

        if (userData != null) {
            // Called before the values are read from `items`.
            adapter?.notifyDataSetChanged()

            if (items.size > 0) {
                val firstName = (items[ProfileFields.FirstName.ordinal] as FormEditCell).value
                val lastName = (items[ProfileFields.LastName.ordinal] as FormEditCell).value
                val email = (items[ProfileFields.Email.ordinal] as FormEditCell).value
                // Department.ordinal is 5, the sixth row, which `setupFragmentForType` fills with
                // the department cell.
                val department = (items[ProfileFields.Department.ordinal] as FormEditCell).value
                val location = (items[ProfileFields.Location.ordinal] as FormEditCell).value
                val phoneNumber = (items[ProfileFields.PhoneNumber.ordinal] as FormEditCell).value

                req.add(UpdateUserDataAttributeModel(userData!!.firstName.AttributeDefinitionId, firstName))
                req.add(UpdateUserDataAttributeModel(userData!!.lastName.AttributeDefinitionId, lastName))
                req.add(UpdateUserDataAttributeModel(userData!!.email.AttributeDefinitionId, email))
                req.add(UpdateUserDataAttributeModel(userData!!.location.AttributeDefinitionId, location))
                req.add(UpdateUserDataAttributeModel(userData!!.department.AttributeDefinitionId, department))
                req.add(UpdateUserDataAttributeModel(userData!!.phoneNumber.AttributeDefinitionId, phoneNumber))
            }
        }
        return req
    }


    private fun buildUpdatePasswordReq(): UpdatePasswordReq? {
        // Reads the text straight from the inflated row views, not from `items`. `getChildAt`
        // counts only laid-out children, so this assumes rows 0–2 are those children.
        val currentPassword = ((view!!.findViewById(com.fenlavo.brandintegrityandroid.R.id.listView) as ListView).getChildAt(passwordFields.CurrentPassword.ordinal).findViewById(R.id.etValue) as EMEditText).`val`()
        val newPassword = ((view!!.findViewById(com.fenlavo.brandintegrityandroid.R.id.listView) as ListView).getChildAt(passwordFields.NewPassword.ordinal).findViewById(R.id.etValue) as EMEditText).`val`()
        val confirmPassword = ((view!!.findViewById(com.fenlavo.brandintegrityandroid.R.id.listView) as ListView).getChildAt(passwordFields.ConfirmPassword.ordinal).findViewById(R.id.etValue) as EMEditText).`val`()

        // Checks run in order: blanks first, then mismatch, then reuse. For example, current "a",
        // new "b" and confirm "b" passes, while new "a" and confirm "a" fails the last check.
        if (currentPassword == null || currentPassword == "" || newPassword == null || newPassword == "" || confirmPassword == null || confirmPassword == "")
        { return passwordValidationError("All values must be filled in.") }
        if (newPassword != confirmPassword)
        { return passwordValidationError("New Password and Confirm Password must match.") }
        if (newPassword == currentPassword)
        { return passwordValidationError("CurrentPassword Password and New Password cannot match.") }

        return UpdatePasswordReq(currentPassword, newPassword)
    }


    /**
     * Shows a warning dialog and returns null, so each failed check can be written as a single
     * `return`.
     */
    private fun passwordValidationError(message: String) : UpdatePasswordReq? {
        EMDialog.EMDialogBuilder(activity, EMDialog.ModalType.Warning).setTitle("Validation Error")
                .setOkBtnText("Ok")
                .setMsg(message)
                .build().show()
        return null
    }

}
