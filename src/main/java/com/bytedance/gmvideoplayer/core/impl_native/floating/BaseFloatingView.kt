/*
 * Shows a black FrameLayout as its own window through the activity's WindowManager, placed by x
 * and y offsets from the top-left and set so touches outside it pass to the windows behind. show
 * and dismiss track isShowing, so repeated calls do nothing. They call the onPageShow and
 * onPageDismiss hooks that subclasses override.
 */
package com.bytedance.gmvideoplayer.core.impl_native.floating

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.WindowManager
import android.widget.FrameLayout

abstract class BaseFloatingView constructor(
    protected val activity: Activity,
    width: Int,
    height: Int
) : FrameLayout(activity) {
    private var isShowing = false

    protected val windowManager: WindowManager = activity.windowManager
    protected val windowLayoutParams = WindowManager.LayoutParams()

    init {
        super.setBackgroundColor(Color.BLACK)

        windowLayoutParams.width = width
        windowLayoutParams.height = height
        // LEFT|TOP gravity makes windowLayoutParams.x and y offsets from the top-left corner;
        // subclasses change them when dragging.
        windowLayoutParams.gravity = Gravity.LEFT or Gravity.TOP
        // Not focusable and not touch-modal, so keys stay with the activity and touches outside
        // this window reach the windows behind it.
        windowLayoutParams.flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                or WindowManager.LayoutParams.FLAG_SPLIT_TOUCH
                or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        val activityLayoutParams: WindowManager.LayoutParams = activity.window.attributes
        // Copies the activity's fullscreen flag and system UI visibility onto the floating window.
        if ((activityLayoutParams.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            windowLayoutParams.flags =
                windowLayoutParams.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
        }

        windowLayoutParams.systemUiVisibility = activity.window.attributes.systemUiVisibility
    }

    fun show(fromSwitchType: Boolean = false) {
        if (isShowing) {
            return
        }
        // Any failure from addView is swallowed and isShowing stays false, so a later show can try
        // again.
        try {
            windowManager.addView(this, windowLayoutParams)
            isShowing = true
            // When fromSwitchType is true, the window is added without calling onPageShow.
            if (!fromSwitchType) {
                onPageShow()
            }
        } catch (ignored: Throwable) {
        }
    }

    fun dismiss(
        reason: Int,
        stayDuration: Long,
        currentPosition: Double,
        totalDuration: Double
    ) {
        if (!isShowing) {
            return
        }
        try {
            windowManager.removeViewImmediate(this)
            isShowing = false
            // Reason 2 removes the window but skips onPageDismiss; any other value is passed
            // through with the given figures.
            if (reason != 2) {
                onPageDismiss(reason, stayDuration, currentPosition, totalDuration)
            }
        } catch (ignored: Throwable) {
        }
    }

    fun isShowing() = isShowing

    protected open fun onPageShow() {}
    protected open fun onPageDismiss(
        reason: Int,
        stayDuration: Long,
        currentPosition: Double,
        totalDuration: Double
    ) {
    }
}
