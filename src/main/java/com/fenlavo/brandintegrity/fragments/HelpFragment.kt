/*
 * Sets up the Help screen's title bar. When the fragment becomes visible, it shows the action bar
 * in the primary color. It then gives the delegate a TBOptions with empty tool lists, white and
 * primary colors and the title "Help".
 */
package com.fenlavo.brandintegrity.fragments

import com.brandintegrity.R
import com.fenlavo.brandintegrity.fragments.base.BIBaseFragment
import com.fenlavo.brandintegrity.fragments.base.FragmentBecameVisibleInterface
import com.fenlavo.brandintegrity.models.toolbar.TBOptions
import com.fenlavo.brandintegrity.models.toolbar.TBTool
import com.fenlavo.emoba.delegates.Callback

class HelpFragment : BIBaseFragment(), FragmentBecameVisibleInterface {

    internal var setupActionBar: Callback = object : Callback {
        override fun callback(data: Any?) {
            val availableTools = ArrayList<TBTool>()
            val defaultTools = ArrayList<TBTool>()
            val options = TBOptions(
                    availableTools,
                    defaultTools,
                    R.color.white,
                    R.color.colorPrimary, "Help")
            delegate?.titleBarSetup(options)
        }
    }

    /**
     * The callback runs only when a delegate is attached, so calls made before then do nothing.
     */
    override fun setupActionBar() {
        delegate?.let {
            setupActionBar.callback(null)
        }
    }

    override fun fragmentBecameVisible() {
        showActionBar(true, resources.getColor(R.color.colorPrimary))
        setupActionBar()
    }

}
