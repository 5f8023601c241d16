/*
 * Pairs an image URL, title and subtitle with any payload; starts unselected.
 */
package com.fenlavo.brandintegrity.models

class ToolbarDropdownItem(
    var imageUrl: String,
    var title: String,
    var subtitle: String,
    var `object`: Any
) {

    var selected = false
}
