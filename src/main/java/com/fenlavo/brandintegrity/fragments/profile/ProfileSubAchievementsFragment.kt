/*
 * Lists a profile's achievements in a refreshable list, and tapping a row opens an earners screen.
 * onViewCreated replaces the base adapter with AchievementCellAdapter, enables pull-to-refresh and
 * calls populateList. populateList shows the spinner and asks BIDataService for the achievements
 * of profile?.userId. The callback rebuilds items with discretionary achievements first and
 * regular ones after, each group sorted by the same comparator, then hides the spinner and
 * notifies the adapter. Each pull-to-refresh sends the same request again.
 */
package com.fenlavo.brandintegrity.fragments.profile

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fenlavo.brandintegrity.activities.BIActivity
import com.fenlavo.brandintegrity.adapters.BaseArrayAdapter
import com.fenlavo.brandintegrity.comms.BIDataService
import com.fenlavo.brandintegrity.fragments.base.BIBaseFragment
import com.fenlavo.brandintegrity.models.cells.ListItemModel
import com.fenlavo.brandintegrity.models.cells.ProfileAchievementCellModel
import com.fenlavo.brandintegrity.models.response.AchievementModel
import com.fenlavo.brandintegrity.models.response.AchievementsRes
import com.fenlavo.emoba.delegates.Callback
import java.util.Collections

class ProfileSubAchievementsFragment : BIBaseProfileTabFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This replaces the plain adapter set up by super.onViewCreated, so it must come after
        // that call; passing this lets the cells and click handler reach the fragment.
        adapter = AchievementCellAdapter(activity!!, items, this)

        val listView = getListView()
        if (listView != null) {
            listView.adapter = adapter
        }

        // Turns back on the refresh that the base class switched off.
        swipeRefreshLayout!!.isEnabled = true

        swipeRefreshLayout!!.setOnRefreshListener (
                object: SwipeRefreshLayout.OnRefreshListener {
                    override fun onRefresh() {
                        populateList()
                    }
                }
        )

        // Rows from the response are added in the callback, which notifies the adapter on its own,
        // so this notify only redraws whatever items already holds.
        populateList()

        adapter?.notifyDataSetChanged()
    }

    override fun populateList() {

        // The spinner is turned off again in the callback for every answer, including a null one.
        swipeRefreshLayout?.isRefreshing = true

        // activity!! throws if a refresh fires while the fragment is detached.
        BIDataService.get(activity!!.applicationContext).getProfileAchievements(
                api,
                profile?.userId,
                object : Callback {
                    override fun callback(o: Any?) {
                        // A null answer or one that is not AchievementsRes leaves the earlier rows
                        // in place.
                        if (o != null) {
                            if (o is AchievementsRes) {
                                val response = o
                                // Cleared when an answer arrives, so each answer (a pull-to-refresh,
                                // or one of the tab's overlapping requests) replaces the rows.
                                items.clear()

                                // Order: dated items first, newest first; then undated items with
                                // progress, highest first; then undated items without progress.
                                // Example: dated D1 later than D2, plus undated progress 80,
                                // progress 30 and null gives D1, D2, 80, 30, null.
                                val comparator = kotlin.Comparator<AchievementModel> { o1, o2 ->

                                    if (o1.lastEarnedDate == null) {
                                        // first element has no date, so its not higher
                                        if (o2.lastEarnedDate == null) {
                                            // neither element has a date, compare progress
                                            if (o1.progress == null) {
                                                if (o2.progress == null) {
                                                    // both null
                                                    0
                                                }
                                                else {
                                                    // first element progress is null, so its smaller
                                                    1
                                                }
                                            }
                                            else {
                                                if (o2.progress == null) {
                                                    // first element has a progress, second element is null
                                                    -1
                                                }
                                                else {
                                                    // both elements have progress, compare progress
                                                    (o2.progress!!).compareTo(o1.progress!!)
                                                }
                                            }
                                        } else {

                                            // second element is a date, second element is higher
                                            1
                                        }

                                    } else {

                                        if (o2.lastEarnedDate == null) {
                                            // first element is a date, first element is higher
                                            -1
                                        } else {
                                            // second element is a date and first element is date, compare dates
                                            (o2.lastEarnedDate!!).compareTo(o1.lastEarnedDate)
                                        }
                                    }
                                }

                                /* discretionary achievements
                                 */
                                if (response.discretionaryAchievements != null) {
                                    // Collections.sort sorts the response's own list in place and
                                    // is stable, so items that compare equal keep the order the
                                    // server sent them in.
                                    Collections.sort(response.discretionaryAchievements, comparator)

                                    // Discretionary rows are added first, so they always come
                                    // before regular achievements, whatever their dates.
                                    for (a in response.discretionaryAchievements) {
                                        items.add(ProfileAchievementCellModel(
                                                a.id,
                                                a.iconUrl,
                                                a.name,
                                                a.timesEarned,
                                                a.description,
                                                a.difficulty,
                                                a.lastEarnedDate,
                                                a.progress
                                        ))
                                    }
                                }

                                /* Achievements
                                 */
                                if (response.achievements != null) {
                                    // Sorted on its own, so the comparator never mixes the two
                                    // groups.
                                    Collections.sort(response.achievements, comparator)

                                    for (a in response.achievements) {
                                        items.add(ProfileAchievementCellModel(
                                                a.id,
                                                a.iconUrl,
                                                a.name,
                                                a.timesEarned,
                                                a.description,
                                                a.difficulty,
                                                a.lastEarnedDate,
                                                a.progress
                                        ))
                                    }
                                }
                            }
                        }

                        // This runs whether or not the answer was usable, so the spinner always
                        // stops.
                        swipeRefreshLayout?.isRefreshing = false

                        adapter?.notifyDataSetChanged()
                    }
                })
    }

    /**
     * An inner class, so that the click handler can read the enclosing fragment's profile.
     */
    inner class AchievementCellAdapter(context: Context, data: MutableList<out ListItemModel>, fragment: Fragment) : BaseArrayAdapter(context, data, fragment) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView

            // Rows are built only when data has entries; otherwise convertView is returned as it
            // was passed in.
            if (!data.isEmpty()) {
                // The cast holds because populateList adds only ProfileAchievementCellModel
                // objects to items.
                val item = getItem(position) as ProfileAchievementCellModel

                // setupCell receives the recycled view and returns the view that is used for this
                // row.
                convertView = item.setupCell(context, convertView, parent, fragment)

                // The listener is set again on every getView, so a recycled row always opens its
                // current item.
                convertView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Rows without an id do nothing when tapped.
                        if (item.id != null) {
                            val earnersFragment = ProfileAchievementEarnersFragment()
                            earnersFragment.profile = this@ProfileSubAchievementsFragment.profile
                            earnersFragment.name = item.title
                            earnersFragment.ruleId = item.id
                            // The cast requires that the fragment given to the adapter is a
                            // BIBaseFragment, and the next call requires that its context is a
                            // BIActivity.
                            earnersFragment.delegate = (fragment as BIBaseFragment).delegate

                            (context as BIActivity).requestFragmentChange(
                                    earnersFragment,
                                    false)
                        }

                    }
                })
            }

            return convertView!!
        }
    }

}
