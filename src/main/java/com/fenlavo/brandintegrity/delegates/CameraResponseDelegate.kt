/*
 * Callback contract for receiving a bitmap produced by the camera.
 */
package com.fenlavo.brandintegrity.delegates

import android.graphics.Bitmap

interface CameraResponseDelegate {
    fun onCameraResult(imageBitmap: Bitmap)
}
