/*
 * Contract for forwarding a touch event and reporting whether it was handled.
 */
package com.fenlavo.brandintegrity.delegates

import android.view.MotionEvent

interface DispatchTouchEvent{
    fun dispatchTouchEvent(ev: MotionEvent): Boolean
}
