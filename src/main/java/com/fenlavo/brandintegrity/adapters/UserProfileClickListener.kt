/*
 * Opens the tapped user's profile by building a ProfileFragment in UserProfile mode with that
 * user's id and asking the hosting BIActivity to switch to it.
 */
package com.fenlavo.brandintegrity.adapters

import android.view.View

import com.fenlavo.brandintegrity.activities.BIActivity
import com.fenlavo.brandintegrity.fragments.profile.ProfileFragment
import com.fenlavo.brandintegrity.models.ActivityCellModel
import com.fenlavo.brandintegrity.models.SimpleUserModel

class UserProfileClickListener(private val user: SimpleUserModel,
                               private val adapter: ActivityAdapter,
                               private val holder: ActivityAdapter.ViewHolder,
                               private val model: ActivityCellModel) : View.OnClickListener {

    override fun onClick(view: View) {
        val fragment = ProfileFragment()
        fragment.userId = user.id
        // The cast on the next line throws ClassCastException unless adapter.context is a
        // BIActivity.
        fragment.mode = ProfileFragment.ProfileMode.UserProfile
        (adapter.context as BIActivity).requestFragmentChange(fragment, false);
    }
}
