/*
 * Binds each direct-report row through its model's own setupCell and adds a tap handler that opens
 * that person's profile. A tap does nothing when the row has no userId. It is also ignored when
 * the host is a profile tab already showing that userId. Otherwise a new ProfileFragment in
 * user-profile mode gets the host's delegate and is passed to the activity.
 */
package com.fenlavo.brandintegrity.adapters

import android.content.Context
import android.support.v4.app.Fragment
import android.view.View
import android.view.ViewGroup

import com.fenlavo.brandintegrity.activities.BIActivity
import com.fenlavo.brandintegrity.fragments.base.BIBaseFragment
import com.fenlavo.brandintegrity.fragments.profile.BIBaseProfileTabFragment
import com.fenlavo.brandintegrity.fragments.profile.ProfileFragment
import com.fenlavo.brandintegrity.models.cells.ListItemModel
import com.fenlavo.brandintegrity.models.cells.ProfileDirectReportsCellModel

class DirectReportsCellAdapter(context: Context, data: List<ListItemModel>, fragment: Fragment)
    : BaseArrayAdapter(context, data, fragment) {



    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Every item must be a ProfileDirectReportsCellModel, or this cast throws.
        val model = getItem(position) as ProfileDirectReportsCellModel
        val view = model.setupCell(context, convertView, parent, fragment)

        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(clickedView: View?) {
                if (model.userId != null) {

                    // Tapping the profile that is already shown does nothing
                    if (fragment is BIBaseProfileTabFragment) {
                        if ((fragment as BIBaseProfileTabFragment).profile != null) {
                            if (model.userId == (fragment as BIBaseProfileTabFragment).profile?.userId) {
                                return
                            }
                        }
                    }

                    // From here the local name shadows the adapter's fragment, so the next lines
                    // reach it through this@DirectReportsCellAdapter.
                    val fragment = ProfileFragment()
                    fragment.userId = model.userId
                    fragment.mode = ProfileFragment.ProfileMode.UserProfile
                    // The host fragment must be a BIBaseFragment and the context a BIActivity, or
                    // these casts throw.
                    fragment.delegate = (this@DirectReportsCellAdapter.fragment as BIBaseFragment).delegate
                    (this@DirectReportsCellAdapter.context as BIActivity).requestFragmentChange(fragment, false)
                }
            }
        })


        return view
    }

}
