package com.bytedance.gmvideoplayer.core.impl_native.floating

import android.view.MotionEvent
import android.view.View

/**
 * Turns a touch sequence into moves in screen pixels. Raw coordinates are used, because the view
 * itself moves under the finger.
 */
abstract class DragHandlerBase {

    private var lastScreenX = 0
    private var lastScreenY = 0

    abstract fun onMove(oldScreenX: Int, oldScreenY: Int, dx: Int, dy: Int)

    /**
     * Handles down, move, up and cancel; other actions and a null event are left to the view.
     */
    fun handleTouchEvent(view: View, event: MotionEvent?): Boolean {
        if (event == null) {
            return false
        }
        val screenX = event.rawX.toInt()
        val screenY = event.rawY.toInt()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastScreenX = screenX
                lastScreenY = screenY
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                val dx = screenX - lastScreenX
                val dy = screenY - lastScreenY
                if (dx != 0 || dy != 0) {
                    onMove(lastScreenX, lastScreenY, dx, dy)
                    lastScreenX = screenX
                    lastScreenY = screenY
                }
            }
            MotionEvent.ACTION_CANCEL -> {}
            else -> return false
        }
        return true
    }
}
