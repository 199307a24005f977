/*
 * Places the player's SurfaceView in a centered container inside the floating window, sizes it to
 * the video's aspect ratio, and runs a tap-triggered overlay that hides itself after a delay. On
 * attach it posts a task that inserts a MaskView and then the surface view, both at index 0. That
 * order leaves the surface first, the mask above it and any overlay on top. onVideoSizeChanged
 * stops further masks, recomputes the surface layout params from the container size and removes
 * every mask. Taps anywhere on the view show the overlay, and subclasses read visibleListener and
 * onDragListener to send notifications.
 */
package com.bytedance.gmvideoplayer.core.impl_native.floating

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bytedance.gmvideoplayer.core.impl_native.common.SixteenByNineFrameLayout
import com.bytedance.gmvideoplayer.core.impl_native.core.VideoPlayer

abstract class BaseFloatingPlayerView constructor(
    activity: Activity,
    protected val player: VideoPlayer,
    width: Int,
    height: Int
) : BaseFloatingView(activity, width, height) {

    companion object {
        /**
         * Delay in milliseconds before the overlay hides, used both by the tap timer and when
         * auto-dismiss is turned back on.
         */
        private const val OVERLAY_DISMISS_TIME = 3000L
    }

    protected var visibleListener: VisibleListener? = null
    protected var onDragListener: DragListener? = null
    /**
     * The view found by overlayID inside the inflated layout; while it is null, showOverlay and
     * dismissOverlay do nothing.
     */
    private var overlayView: View? = null

    /**
     * Last video size given to onVideoSizeChanged; 0 means unknown, and then the surface fills the
     * container.
     */
    private var videoHeight = 0f
    private var videoWidth = 0f
    private val playerContainerLayout = SixteenByNineFrameLayout(activity)
    /**
     * Main-looper handler, so the dismiss runnable always runs on the UI thread.
     */
    private val overlayHandler = Handler(Looper.getMainLooper())
    private var isOverlayAutoDismiss = true
    private val overlayViewDismissAction = Runnable {
        overlayView?.visibility = View.GONE
    }

    /**
     * shouldAddMask turns false once a video size arrives, so later attaches skip the mask;
     * isMaskShow gates removeMaskView.
     */
    private var shouldAddMask = true
    private var isMaskShow = true

    init {
        val params = FrameLayout.LayoutParams(width, height).apply {
            gravity = Gravity.CENTER
        }
        super.addView(playerContainerLayout, params)
        // Goes through super because this class's own setOnClickListener is a final no-op, so this
        // stays the view's only click handler.
        super.setOnClickListener {
            this.showOverlay()
        }
    }

    fun setOverlay(layoutRes: Int, overlayID: Int): View {
        // Inflates only once and later calls return the stored overlay view; the inflated root
        // goes into the container rather than this view, so it sits above the surface.
        return overlayView ?: LayoutInflater.from(context).inflate(layoutRes, this, false).also {
            overlayView = it.findViewById<View>(overlayID)?.apply {
                visibility = View.GONE
            }
            playerContainerLayout.addView(it)
        }
    }

    fun showOverlay() {
        overlayView?.apply {
            visibility = View.VISIBLE
            resetOverlayDismissTimer()
        }
    }

    fun resetOverlayDismissTimer() {
        if (isOverlayAutoDismiss) {
            // Removing first restarts the countdown on each tap instead of queuing several pending
            // hides.
            overlayHandler.removeCallbacks(overlayViewDismissAction)
            overlayHandler.postDelayed(overlayViewDismissAction, OVERLAY_DISMISS_TIME)
        }
    }

    fun dismissOverlay() {
        overlayView?.visibility = View.GONE
    }

    fun setOverlayAutoDismiss(isAutoDismiss: Boolean) {
        if (!isAutoDismiss) {
            overlayHandler.removeCallbacks(overlayViewDismissAction)
        } else {
            // Turning auto-dismiss back on schedules a hide 3000 ms out, even if the overlay is
            // already hidden.
            overlayHandler.postDelayed(overlayViewDismissAction, OVERLAY_DISMISS_TIME)
        }
        this.isOverlayAutoDismiss = isAutoDismiss
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The work is deferred to a later message on the view's handler instead of running inside
        // the attach callback.
        handler.post(object : Runnable {
            override fun run() {
                addMaskView()
                player.findOrCreateSurfaceView()?.let {
                    val params = LayoutParams(getSurfaceViewWidth(), getSurfaceViewHeight()).apply {
                        gravity = Gravity.CENTER
                    }
                    // The mask was also inserted at index 0, so this pushes it to index 1 and
                    // leaves the surface at index 0, where resizeSurfaceView looks for it.
                    playerContainerLayout.addView(it, 0, params)
                }
            }
        })
    }

    private fun addMaskView() {
        if (shouldAddMask) {
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            val maskView = MaskView(context)
            playerContainerLayout.addView(maskView, 0, params)
            isMaskShow = true
        }
    }

    private fun removeMaskView() {
        if (isMaskShow) {
            val childCount = playerContainerLayout.childCount
            // Backwards, so a removal does not shift the next mask onto the index just checked.
            for (i in childCount - 1 downTo 0) {
                val childAt = playerContainerLayout.getChildAt(i)
                if (childAt is MaskView) {
                    playerContainerLayout.removeView(childAt)
                    isMaskShow = false
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        player.findOrCreateSurfaceView()?.let {
            // Removing the surface here lets the next attach add it again, since ViewGroup.addView
            // throws for a child that already has a parent.
            playerContainerLayout.removeView(it)
        }
    }

    /**
     * Drops outside listeners, so the overlay click set in init stays in place.
     */
    final override fun setOnClickListener(l: OnClickListener?) {}

    fun setCustomOnDragListener(listener: DragListener?) {
        this.onDragListener = listener
    }

    fun setFloatingPlayerVisibleListener(listener: VisibleListener?) {
        this.visibleListener = listener
    }

    fun onVideoSizeChanged(width: Int, height: Int) {
        // Cleared before the removal, so an attach after this point does not add a new mask.
        shouldAddMask = false
        resizeSurfaceView(width, height)
        removeMaskView()
    }

    private fun resizeSurfaceView(width: Int, height: Int) {
        // The comparison uses the truncated float values, and an unchanged size keeps the current
        // layout params.
        if (width == videoWidth.toInt() && height == videoHeight.toInt()) {
            return
        }

        this.videoWidth = width.toFloat()
        this.videoHeight = height.toFloat()
        // Only child 0 is resized, following the order set in onAttachedToWindow; if another view
        // is first, the stored size still changes but the layout does not.
        val child = playerContainerLayout.getChildAt(0)
        if (child is SurfaceView) {
            val layoutParams = child.layoutParams as? LayoutParams
            layoutParams?.apply {
                this.width = getSurfaceViewWidth()
                this.height = getSurfaceViewHeight()
                this.gravity = Gravity.CENTER
            }
            child.layoutParams = layoutParams
        }
    }

    private fun getSurfaceViewWidth(): Int {
        if (videoWidth == 0f || videoHeight == 0f) {
            return LayoutParams.MATCH_PARENT
        }
        // Fits the video inside the container: when the container is wider than the video's ratio,
        // the surface uses the full height and scales its width. Example: container 320x180 and
        // video 1080x1920 give a width of 180/1920*1080 = 101.
        val containerRatio = playerContainerLayout.width.toFloat() / playerContainerLayout.height.toFloat()
        val width: Int
        if (containerRatio > videoWidth / videoHeight) {
            width = (playerContainerLayout.height / videoHeight * videoWidth).toInt()
        } else {
            width = playerContainerLayout.width
        }
        return width;
    }

    private fun getSurfaceViewHeight(): Int {
        if (videoWidth == 0f || videoHeight == 0f) {
            return LayoutParams.MATCH_PARENT
        }
        // Example: container 320x180 and video 1920x800 have a video ratio of 2.4, which is above
        // 1.78, so the else branch gives a height of 320/1920*800 = 133.
        val containerRatio = playerContainerLayout.width.toFloat() / playerContainerLayout.height.toFloat()
        val height: Int
        if (containerRatio > videoWidth / videoHeight) {
            height = playerContainerLayout.height
        } else {
            height = (playerContainerLayout.width / videoWidth * videoHeight).toInt()
        }
        return height
    }
}
