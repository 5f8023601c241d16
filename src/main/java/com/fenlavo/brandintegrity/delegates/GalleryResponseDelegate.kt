/*
 * Callback contract for receiving a bitmap picked from the gallery.
 */
package com.fenlavo.brandintegrity.delegates

import android.graphics.Bitmap

interface GalleryResponseDelegate {
    fun onGalleryResult(imageBitmap: Bitmap)
}
