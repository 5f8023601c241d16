/*
 * Shows the profile's user attributes as label and value rows. After the base setup in
 * onViewCreated, populateList rebuilds items from profile.userData and the adapter is told to
 * redraw. The rows come only from data that is already loaded: this tab makes no request, and the
 * base class leaves pull-to-refresh off.
 */
package com.fenlavo.brandintegrity.fragments.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brandintegrity.R
import com.fenlavo.brandintegrity.models.cells.ProfileAboutCellModel
import com.fenlavo.emoba.utils.EMPhoneNumberFormatter

class ProfileSubAboutFragment : BIBaseProfileTabFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This has to follow super.onViewCreated, because that call creates the adapter that is
        // notified on the next line.
        populateList()

        adapter?.notifyDataSetChanged()
    }

    override fun populateList() {
        // Clearing first keeps repeated calls from adding the rows twice; if profile or userData
        // is null, the list stays empty.
        items.clear()

        if (profile != null) {
            if (profile!!.userData != null) {
                var userData = profile!!.userData!!

                // Each row uses the attribute's AttributeDefinitionName as its label and its Value
                // as the content, in this fixed order: first name, last name, email, username,
                // location, department, phone, display name.
                items.add(ProfileAboutCellModel(
                        userData.firstName.AttributeDefinitionName,
                        userData.firstName.Value,
                        R.color.primary_button_color
                ))

                items.add(ProfileAboutCellModel(
                        userData.lastName.AttributeDefinitionName,
                        userData.lastName.Value,
                        R.color.primary_button_color
                ))

                items.add(ProfileAboutCellModel(
                        userData.email.AttributeDefinitionName,
                        userData.email.Value,
                        R.color.primary_button_color
                ))

                // Username and display name pass only two arguments and leave out the
                // primary_button_color resource that the other six rows give.
                items.add(ProfileAboutCellModel(
                        userData.username.AttributeDefinitionName,
                        userData.username.Value
                ))

                items.add(ProfileAboutCellModel(
                        userData.location.AttributeDefinitionName,
                        userData.location.Value,
                        R.color.primary_button_color
                ))

                items.add(ProfileAboutCellModel(
                        userData.department.AttributeDefinitionName,
                        userData.department.Value,
                        R.color.primary_button_color
                ))

                // Phone is the only value that is changed before display; it goes through
                // EMPhoneNumberFormatter.formatPhoneNo, and every other value is shown as
                // received.
                items.add(ProfileAboutCellModel(
                        userData.phoneNumber.AttributeDefinitionName,
                        EMPhoneNumberFormatter.formatPhoneNo(userData.phoneNumber.Value),
                        R.color.primary_button_color
                ))

                items.add(ProfileAboutCellModel(
                        userData.displayName.AttributeDefinitionName,
                        userData.displayName.Value
                ))
            }
        }
    }
}
