/*
 * Builds the Redeem Points screen: a title bar, plus a tab strip linked to a pager that does not
 * swipe. onViewCreated first asks the delegate to set up the title bar with back and info tools,
 * then wires the pager to a RedeemSectionsPagerAdapter. In a posted task, it links the tabs to
 * that pager, adds a listener that recolours tabs, and selects the first tab. Separately, each
 * page selection tells that page's fragment it became visible, which requires every page fragment
 * to implement FragmentBecameVisibleInterface.
 */
package com.fenlavo.brandintegrity.fragments.redeem

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import butterknife.ButterKnife

import com.brandintegrity.R
import com.fenlavo.brandintegrity.activities.BIActivity
import com.fenlavo.brandintegrity.fragments.base.BIBaseFragment
import com.fenlavo.brandintegrity.fragments.base.FragmentBecameVisibleInterface
import com.fenlavo.brandintegrity.models.toolbar.TBOptions
import com.fenlavo.brandintegrity.models.toolbar.TBTool
import com.fenlavo.brandintegrity.widgets.tabs.NoSwipeSizeableViewPager
import com.fenlavo.brandintegrity.widgets.tabs.redeem.BIRedeemTabLayout
import com.fenlavo.brandintegrity.widgets.tabs.redeem.RedeemSectionsPagerAdapter
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.widgets.controls.EMTextView

import com.fenlavo.brandintegrityandroid.R as AppR

import it.sephiroth.android.library.tooltip.Tooltip

import java.util.Arrays

import timber.log.Timber

class RedeemFragment : BIBaseFragment(), FragmentBecameVisibleInterface {

    /**
     * Created in setupTabs with childFragmentManager, so the page fragments are nested under this
     * fragment.
     */
    internal var mSectionsPagerAdapter: RedeemSectionsPagerAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_redeem_points, container, false)
        ButterKnife.bind(this, view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title bar is set up before the tabs; both run only after the view exists.
        setupActionBar()
        setupTabs()
    }

    private fun setupTabs() {
        // Create the adapter that returns a fragment for each tab.
        mSectionsPagerAdapter = RedeemSectionsPagerAdapter(childFragmentManager)

        // Set up the ViewPager with the sections adapter.
        val viewPager = view?.findViewById<NoSwipeSizeableViewPager>(AppR.id.containerViewPagerRedeem)
        // The adapter is set before the posted task runs, so setupWithViewPager and
        // setTabsFromPagerAdapter can read the tabs from it.
        viewPager?.setAdapter(mSectionsPagerAdapter)

        val redeemTabLayout: BIRedeemTabLayout? = view?.findViewById(AppR.id.tabsRedeem)
        // Runs later on the view's message queue; each lookup inside uses view?, so if the view is
        // gone by then, every step is skipped.
        redeemTabLayout?.post(Runnable {
            val tabs: BIRedeemTabLayout? = view?.findViewById(AppR.id.tabsRedeem)
            tabs?.setupWithViewPager(this.view?.findViewById<NoSwipeSizeableViewPager>(AppR.id.containerViewPagerRedeem))

            // Set up tab contents from the pager adapter
            view?.findViewById<BIRedeemTabLayout>(AppR.id.tabsRedeem)?.setTabsFromPagerAdapter(mSectionsPagerAdapter)

            // The base listener moves the pager to the chosen tab; each override calls super first
            // to keep that behaviour, then recolours the tab. Each tab's tag must be its View or
            // null, or the cast throws.
            view?.findViewById<BIRedeemTabLayout>(AppR.id.tabsRedeem)?.setOnTabSelectedListener(object : TabLayout.ViewPagerOnTabSelectedListener(view?.findViewById<NoSwipeSizeableViewPager>(AppR.id.containerViewPagerRedeem)) {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    super.onTabSelected(tab)
                    updateSelectedTab(tab.tag as View?, true)
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                    super.onTabUnselected(tab)
                    updateSelectedTab(tab?.tag as View?, false)
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                    super.onTabReselected(tab)
                    // Reselecting keeps the selected colours, so a tab that is already selected
                    // never turns white.
                    updateSelectedTab(tab?.tag as View?, true)
                }
            })

            // Selecting tab 0 makes the listener apply the selected colours at start. If tab 0 is
            // already selected, onTabReselected applies the same colours.
            view?.findViewById<BIRedeemTabLayout>(AppR.id.tabsRedeem)?.getTabAt(0)?.select()

        })

        // Only onPageSelected does anything; the other two callbacks are empty.
        view?.findViewById<NoSwipeSizeableViewPager>(AppR.id.containerViewPagerRedeem)?.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageSelected(position: Int) {
                // Notify the selected page's fragment that it became visible
                val fragment = view?.findViewById<NoSwipeSizeableViewPager>(AppR.id.containerViewPagerRedeem)?.adapter?.instantiateItem(view?.findViewById<NoSwipeSizeableViewPager>(AppR.id.containerViewPagerRedeem), position) as FragmentBecameVisibleInterface
                fragment.fragmentBecameVisible()
            }
        })
    }
    /**
     * Swaps two colours: a selected tab gets a bi_tab_selected background with white text, and an
     * unselected one the reverse. A null view is skipped, and the view passed in is returned. The
     * view must contain a tabLabel that is an EMTextView.
     */
    fun updateSelectedTab(view: View?, selected: Boolean): View? {
        Timber.d("updateSelectedTab: selected" + selected + " : " + view)
        if (view != null) {

            val bgColor: Int = if (selected) {
                resources.getColor(R.color.bi_tab_selected)
            } else {
                resources.getColor(R.color.white)
            }

            val textColor: Int = if (selected) {
                resources.getColor(R.color.white)
            } else {
                resources.getColor(R.color.bi_tab_selected)
            }

            val textViewForBadge = view.findViewById<View>(R.id.tabLabel) as EMTextView
            view.setBackgroundColor(bgColor)
            textViewForBadge.setTextColor(textColor)
        }
        return view
    }

    override fun fragmentBecameVisible() {

    }

    /**
     * With no delegate, the title bar is left unchanged.
     */
    override fun setupActionBar() {
        if (delegate != null) {
            setupActionBar.callback(null)
        }
    }

    /**
     * Builds the title bar options on each call and hands them to the delegate.
     */
    internal var setupActionBar: Callback = object : Callback {
        override fun callback(o: Any?) {
            // The back action hides the keyboard and asks the delegate to go back. It then sets up
            // the active tab's action bar again only if the back stack count is now at most 1; for
            // example, a count of 1 sets it up, while a count of 3 does not. It does nothing if
            // the fragment is not attached.
            val backAction: Callback = object : Callback {
                override fun callback(o: Any?) {
                    if (activity != null) {
                        (activity as BIActivity).hideKeyboardView()
                        delegate?.requestViewBack()

                        // Only try to set action bar if we have nowhere to go back to!
                        if(activity!!.supportFragmentManager.backStackEntryCount <= 1) {
                            (activity as BIActivity).activeTabFragment?.setupActionBar()
                        }
                    }
                }
            }

            val infoListener: Callback = object : Callback {
                override fun callback(o: Any?) {
                    // Anchors a light-style tooltip with an arrow above rightToolbar in the action
                    // bar's custom view. It activates after a 300 ms delay, and its close policy
                    // is set for touches both inside and outside the tooltip.
                    val tooltip = Tooltip.make(activity, Tooltip.Builder(0)
                            .anchor((activity as BIActivity).supportActionBar?.customView?.findViewById(R.id.rightToolbar), Tooltip.Gravity.TOP)
                            .closePolicy(Tooltip.ClosePolicy()
                                            .insidePolicy(true, false)
                                            .outsidePolicy(true, false),
                                    0L)
                            .activateDelay(300)
                            .withStyleId(R.style.TooltipLight)
                            .text("Lorem ipsum dolor sit amet, consectetur adipiscing elit. Phasellus ut sapien sit amet risus viverra egestas vel vitae magna. Suspendisse potenti. Sed in felis nisl. Aliquam non blandit purus, id malesuada lacus. Proin aliquam, nisl quis tempor hendrerit, augue velit fringilla augue, nec semper lorem arcu id urna. Sed tincidunt mi rhoncus velit placerat, ac viverra leo rhoncus. Mauris at elit nec quam posuere feugiat. Sed egestas mi libero, sit amet dignissim lorem mattis eget. Fusce ac lacus eros. Praesent eu felis orci. Etiam tempus, odio dignissim cursus pretium, nisl leo bibendum lacus, gravida luctus neque purus a est. Morbi ultricies pretium neque, non viverra urna convallis id. Morbi sit amet libero id tellus sagittis gravida. Maecenas vel tristique diam.")
                            .withArrow(true)
                            .build())
                    tooltip.show()
                }
            }

            // The first list holds the back tool and the second holds the info tool, followed by
            // two colour resources and the title text.
            val options = TBOptions(
                    Arrays.asList(
                            TBTool(TBOptions.ToolType.BackBtn, backAction)
                    ),
                    Arrays.asList(
                            TBTool(TBOptions.ToolType.InfoIcon, infoListener)
                    ),
                    R.color.white,
                    R.color.colorPrimary,
                    "Redeem Points"
            )
            // If the delegate is null, the options are built but not used.
            delegate?.titleBarSetup(options)
        }

    }
}
