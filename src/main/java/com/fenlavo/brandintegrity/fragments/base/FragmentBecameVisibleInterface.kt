/*
 * Callback a fragment implements to be told it became visible.
 */
package com.fenlavo.brandintegrity.fragments.base

interface FragmentBecameVisibleInterface {
    fun fragmentBecameVisible()
}
