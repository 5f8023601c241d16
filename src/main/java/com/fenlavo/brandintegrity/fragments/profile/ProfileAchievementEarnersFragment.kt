package com.fenlavo.brandintegrity.fragments.profile

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import com.brandintegrity.R
import com.fenlavo.brandintegrity.activities.BIActivity
import com.fenlavo.brandintegrity.adapters.DirectReportsCellAdapter
import com.fenlavo.brandintegrity.comms.BIDataService
import com.fenlavo.brandintegrity.fragments.base.BIBaseFragment
import com.fenlavo.brandintegrity.models.cells.ListItemModel
import com.fenlavo.brandintegrity.models.toolbar.TBOptions
import com.fenlavo.brandintegrity.models.toolbar.TBTool
import com.fenlavo.emoba.delegates.Callback

import java.util.ArrayList
import java.util.Arrays

/**
 * The people who earned one achievement (ruleId), titled with the achievement's name. Each row
 * opens that person's profile. profile is the profile screen this was opened from; its title bar
 * is restored on back.
 */
class ProfileAchievementEarnersFragment : BIBaseFragment() {

    var profile: ProfileFragment? = null
    var name: String? = null
    var ruleId: String? = null

    private val items: MutableList<ListItemModel> = ArrayList()
    private var adapter: DirectReportsCellAdapter? = null

    internal var setupActionBar: Callback = object : Callback {
        override fun callback(o: Any?) {
            val backAction = object : Callback {
                override fun callback(o: Any?) {
                    delegate?.requestViewBack()

                    // The screen below gets its own title bar back: the profile this was opened
                    // from, or else the active tab.
                    if (profile != null) {
                        profile!!.setupActionBar()
                    } else if (activity != null && activity!!.supportFragmentManager.backStackEntryCount <= 1) {
                        (activity as BIActivity).activeTabFragment?.setupActionBar()
                    }
                }
            }

            val leftTools = ArrayList(Arrays.asList(TBTool(TBOptions.ToolType.BackBtn, backAction)))
            val options = TBOptions(leftTools, ArrayList(), R.color.white, R.color.colorPrimary, name ?: "Achievement")
            delegate?.titleBarSetup(options)
        }
    }

    override fun setupActionBar() {
        if (delegate != null) {
            setupActionBar.callback(null)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_list_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isEnabled = false

        adapter = DirectReportsCellAdapter(activity!!, items, this)
        view.findViewById<ListView>(com.fenlavo.brandintegrityandroid.R.id.listView)?.adapter = adapter

        // The earners are appended to the adapter's rows, so a recreated view starts from none.
        items.clear()
        if (ruleId != null) {
            BIDataService.get(context).fetchAndAddAchievementEarnersCells(api, adapter, ruleId)
        }
    }

    override fun onResume() {
        super.onResume()
        showActionBar(true, resources.getColor(R.color.colorPrimary))
        setupActionBar()
    }
}
