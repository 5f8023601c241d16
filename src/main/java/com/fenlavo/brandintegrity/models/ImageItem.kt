/*
 * Image URL with a selection flag that starts false.
 */
package com.fenlavo.brandintegrity.models

class ImageItem(
    var imageUrl: String) {
    var selected: Boolean = false
}
