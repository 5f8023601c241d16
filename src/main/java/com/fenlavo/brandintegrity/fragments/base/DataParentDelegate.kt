/*
 * Callback through which a child passes an updated item to its parent.
 */
package com.fenlavo.brandintegrity.fragments.base

interface DataParentDelegate {
    fun updateChildItem(item: Any)
}
