/*
 * A draggable floating player window placed at x and y, which moves by updating its WindowManager
 * layout params and stays on screen. Touches strictly inside the view go to a DragHandler, whose
 * onMove clamps each step with adjustDx and adjustDy before applying it. Down and up events the
 * handler claims also notify the drag listener. Screen size is read once, lazily, and cached. Show
 * and dismiss are reported to FloatingReporter under the window form and passed on to the visible
 * listener.
 */
package com.bytedance.gmvideoplayer.core.impl_native.floating

import android.app.Activity
import android.view.MotionEvent
import android.view.ViewGroup
import com.bytedance.gmvideoplayer.core.common.Logger
import com.bytedance.gmvideoplayer.core.impl_native.core.VideoPlayer
import com.bytedance.gmvideoplayer.core.impl_native.utils.ScreenUtils

class WindowPlayerView constructor(
        activity: Activity, player: VideoPlayer, x: Int, y: Int, width: Int = -1, height: Int = -1
) : BaseFloatingPlayerView(
        activity, player,
        if (width > 0 || height > 0) width else ViewGroup.LayoutParams.WRAP_CONTENT,
        if (width > 0 || height > 0) height else ViewGroup.LayoutParams.WRAP_CONTENT
) {

    private val TAG = "WindowPlayerView"

    /**
     * -1 marks a value not yet read; the getters fill these in on first use.
     */
    private var screenWidth: Int = -1
    private var screenHeight: Int = -1

    private inner class DragHandler : DragHandlerBase() {
        override fun onMove(oldScreenX: Int, oldScreenY: Int, dx: Int, dy: Int) {
            val adjustDx = adjustDx(dx)
            val adjustDy = adjustDy(dy)
            windowLayoutParams.x += adjustDx
            windowLayoutParams.y += adjustDy
            // Applies the clamped offset to the live window through the WindowManager, because the
            // view is its own window rather than a child in a layout.
            windowManager.updateViewLayout(this@WindowPlayerView, windowLayoutParams)
        }
    }

    init {
        windowLayoutParams.x = x
        windowLayoutParams.y = y
    }

    private val dragHandler = DragHandler()

    private fun adjustDx(dx: Int): Int {
        // Moving past the left edge cancels the step rather than snapping to 0, so at x 10 a dx of
        // -30 leaves x at 10. At the right edge, with screen 1080, x 700, width 360 and dx 50, the
        // window would reach 1110, so the step becomes 20 and the right edge lands at 1080.
        return if (windowLayoutParams.x + dx < 0) {
            0
        } else if (getScreenWidth() > 0 && windowLayoutParams.x + width + dx > getScreenWidth()) {
            getScreenWidth() - windowLayoutParams.x - width
        } else {
            dx
        }
    }

    private fun adjustDy(dy: Int): Int {
        return if (windowLayoutParams.y + dy < 0) {
            0
        } else if (getScreenHeight() > 0 && windowLayoutParams.y + height + dy > getScreenHeight()) {
            getScreenHeight() - windowLayoutParams.y - height
        } else {
            dy
        }
    }

    private fun getScreenHeight(): Int {
        if (screenHeight < 0) {
            screenHeight = ScreenUtils.getScreenHeight(context)
        }
        return screenHeight
    }

    private fun getScreenWidth(): Int {
        if (screenWidth < 0) {
            screenWidth = ScreenUtils.getScreenWidth(context)
        }
        return screenWidth
    }

    /**
     * Only events the drag handler claims are consumed here; the rest reach FrameLayout handling,
     * which is where the click that shows the overlay fires.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (touchInRange(event)) {
            if (dragHandler.handleTouchEvent(this, event)) {
                // DRAG_START and DRAG_END are sent only for claimed down and up events; moves are
                // not reported.
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    onDragListener?.onDrag(this, DragListener.DRAG_START)
                } else if (event?.action == MotionEvent.ACTION_UP) {
                    onDragListener?.onDrag(this, DragListener.DRAG_END)
                }
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    private fun touchInRange(event: MotionEvent?): Boolean {
        val x = event?.x ?: -1f
        val y = event?.y ?: -1f

        var inRange = false
        if (width < 0 || height < 0) {
            inRange = false
        } else {
            Logger.debug(TAG, "x = $x y = $y width = $width height = $height")

            // The strict bounds leave out the edge pixels, and a null event yields -1 coordinates,
            // so it never counts as inside.
            if (x > 0 && x < width && y > 0 && y < height) {
                inRange = true
            }
        }
        return inRange
    }

    override fun onPageShow() {
        FloatingReporter.reportPageShow(FloatingReporter.FORM_WINDOW)
        visibleListener?.onShow(VisibleListener.TYPE_SHOW)
    }

    override fun onPageDismiss(
            reason: Int,
            stayDuration: Long,
            currentPosition: Double,
            totalDuration: Double
    ) {
        FloatingReporter.reportPageDismiss(
                FloatingReporter.FORM_WINDOW,
                reason,
                stayDuration,
                currentPosition,
                totalDuration
        )

        visibleListener?.onDismiss(VisibleListener.TYPE_SHOW, reason)
    }
}
