/*
 * Base fragment that exposes an optional swipe-to-refresh layout reference.
 */
package com.fenlavo.brandintegrity.fragments.base

import android.support.v4.widget.SwipeRefreshLayout

open class BIBaseRefreshableFragment: BIBaseFragment() {
    var swipeRefreshLayout: SwipeRefreshLayout? = null
}
