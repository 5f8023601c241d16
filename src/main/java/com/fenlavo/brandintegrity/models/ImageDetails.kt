/*
 * Pairs an image's file path with its bitmap.
 */
package com.fenlavo.brandintegrity.models

import android.graphics.Bitmap

class ImageDetails(
    var path: String,
    var bitmap: Bitmap) {
}
