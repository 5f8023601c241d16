/*
 * Page count and current page for a toolbar, both nullable and defaulting to zero.
 */
package com.fenlavo.brandintegrity.models

class BottomToolbarOptions (
    var numPages: Int? = 0,
    var currPageNum: Int? = 0
) {
}
