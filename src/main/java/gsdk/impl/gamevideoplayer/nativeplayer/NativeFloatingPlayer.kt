/*
 * Drives one VideoPlayer, with EXOPlayer as its engine, for the game through IFloatingPlayer, in
 * two forms that share that player: a draggable window built from the given rectangle and a view
 * that fills the screen. The constructor shows the window form; playback calls go straight to the
 * inner player, and switchForm dismisses the form that shows before showing the other. shownView
 * decides which view getLocationRect measures and which view close and release dismiss. A private
 * size listener passes each video size to both views on the main thread.
 */
package gsdk.impl.gamevideoplayer.nativeplayer

import android.app.Activity
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.view.WindowManager
import com.bytedance.gmvideoplayer.core.impl_native.core.VideoPlayer
import com.bytedance.gmvideoplayer.core.impl_native.floating.BaseFloatingPlayerView
import com.bytedance.gmvideoplayer.core.impl_native.floating.DragListener
import com.bytedance.gmvideoplayer.core.impl_native.floating.FloatingReporter
import com.bytedance.gmvideoplayer.core.impl_native.floating.VideoEventListener
import com.bytedance.gmvideoplayer.core.impl_native.floating.VisibleListener
import com.bytedance.gmvideoplayer.core.impl_native.floating.WindowPlayerView
import com.bytedance.gmvideoplayer.player.base.api.PlayerStateListener
import com.bytedance.gmvideoplayer.player.exoplayer.EXOPlayer
import com.bytedance.ttgame.module.gamevideoplayer.api.nativeplayer.IFloatingPlayer

/**
 * Plays through EXOPlayer in the player process, in a window at the given rectangle or in a
 * fullscreen form; both forms share the one surface of the VideoPlayer. Called on the main thread,
 * the getters excepted.
 */
class NativeFloatingPlayer(
    activity: Activity,
    left: Int,
    top: Int,
    width: Int,
    height: Int,
    dragListener: DragListener,
    visibleListener: VisibleListener,
    private val videoEventListener: VideoEventListener,
    stateListener: PlayerStateListener
) : IFloatingPlayer {

    /**
     * Form codes, passed to onTypeChanged after a switch and to the visible listener when the
     * fullscreen view goes.
     */
    companion object {
        private const val TYPE_WINDOW = 0
        private const val TYPE_FULLSCREEN = 1

        /**
         * Dismiss reasons: 1 closed by the user, 0 closed by the game, 2 a form switch or a
         * release, which is not reported.
         */
        private const val REASON_CLOSE = 0
        private const val REASON_USER_CLOSE = 1
        private const val REASON_SILENT = 2
    }

    /**
     * Size updates are posted to the main looper, where the views are changed, whatever thread the
     * player reports them on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The single engine for both forms; each view is given this same VideoPlayer, and release()
     * frees it.
     */
    private val videoPlayer = VideoPlayer(activity, EXOPlayer::class.java)
    /**
     * Playback calls, getters and listeners all go to this inner player rather than to the
     * VideoPlayer wrapper.
     */
    private val player = videoPlayer.player
    private val windowView = WindowPlayerView(activity, videoPlayer, left, top, width, height)
    private val fullscreenView = FullscreenPlayerView(activity, videoPlayer)
    /**
     * Taken once at construction, so the stay time that close reports spans every form switch:
     * built at 10 000 ms and closed at 13 500 ms gives 3 500.
     */
    private val showTime = SystemClock.elapsedRealtime()

    /**
     * Both forms fit the surface to the video's size.
     */
    private val sizeListener = object : PlayerStateListener {
        override fun onPlayerStateChanged(state: Int, subState: Int, msg: String?) {}

        override fun onLoadStateChanged(loadState: Int) {}

        // Both views get each size, the hidden one as well, so a form shown later already fits the
        // video.
        override fun onVideoSizeChanged(width: Int, height: Int) {
            mainHandler.post {
                windowView.onVideoSizeChanged(width, height)
                fullscreenView.onVideoSizeChanged(width, height)
            }
        }
    }

    /**
     * Drags are set on the window only; both views get the visible listener, and the game's state
     * listener is added before the size listener.
     */
    init {
        windowView.setCustomOnDragListener(dragListener)
        windowView.setFloatingPlayerVisibleListener(visibleListener)
        fullscreenView.setFloatingPlayerVisibleListener(visibleListener)
        player.addPlayerStateListener(stateListener)
        player.addPlayerStateListener(sizeListener)
        windowView.show()
    }

    /**
     * The window is checked first; null once close or release has dismissed the shown form.
     */
    private fun shownView(): BaseFloatingPlayerView? = when {
        windowView.isShowing() -> windowView
        fullscreenView.isShowing() -> fullscreenView
        else -> null
    }

    /**
     * Plays as soon as the url is set.
     */
    override fun setUrl(url: String) {
        // The reporter gets the url before playback starts; no separate play() call is needed.
        FloatingReporter.setUrl(url)
        player.setUrl(url)
        player.play()
    }

    override fun play() = player.play()

    override fun pause() = player.pause()

    override fun setLoop(isLoop: Boolean) = player.setLoop(isLoop)

    override fun seekSecond(second: Double) = player.seekTo(second)

    /**
     * The interface takes a Float, the player a Double.
     */
    override fun setSpeed(speed: Float) = player.setSpeed(speed.toDouble())

    override fun setVolume(volume: Float) = player.setVolume(volume)

    override val time: Double
        get() = player.getTime()

    override val duration: Double
        get() = player.getDuration()

    override val currentVolume: Float
        get() = player.getCurrentVolume()

    override fun showFullscreen() = switchForm(windowView, fullscreenView, TYPE_FULLSCREEN)

    override fun showWindow() = switchForm(fullscreenView, windowView, TYPE_WINDOW)

    /**
     * Only a form that shows switches; a closed player stays closed.
     */
    private fun switchForm(from: BaseFloatingPlayerView, to: BaseFloatingPlayerView, type: Int) {
        // Returns without any event when the player is closed or the target form already shows:
        // showFullscreen while fullscreen finds the window not showing.
        if (!from.isShowing()) {
            return
        }
        // The silent reason with zero times keeps a switch from being reported as a close.
        from.dismiss(REASON_SILENT, 0L, 0.0, 0.0)
        to.show(true)
        videoEventListener.onTypeChanged(type)
    }

    /**
     * Left, top, right and bottom on the screen; empty when nothing shows.
     */
    override fun getLocationRect(rect: Rect) {
        // The position comes from the window layout params, the size from the view: x 40, y 60 and
        // a 320 by 180 view give 40, 60, 360, 240.
        val view = shownView()
        val params = view?.layoutParams as? WindowManager.LayoutParams
        // A view without WindowManager layout params gives an empty rect too.
        if (view == null || params == null) {
            rect.setEmpty()
            return
        }
        rect.set(params.x, params.y, params.x + view.width, params.y + view.height)
    }

    override fun close(byUser: Boolean) {
        // Nothing shows after an earlier close or release, so a second close reports nothing.
        val view = shownView() ?: return
        // Pausing first means the time passed in is where playback stopped.
        player.pause()
        view.dismiss(
            if (byUser) REASON_USER_CLOSE else REASON_CLOSE,
            SystemClock.elapsedRealtime() - showTime,
            time,
            duration
        )
    }

    override fun release() {
        // The shown form is dismissed without a report before the engine under it is released.
        shownView()?.dismiss(REASON_SILENT, 0L, 0.0, 0.0)
        videoPlayer.release()
    }

    /**
     * Fills its parent in both directions.
     */
    private class FullscreenPlayerView(activity: Activity, player: VideoPlayer) : BaseFloatingPlayerView(
        activity, player, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
    ) {
        // Shown only by a form switch, so it has no page show of its own.
        override fun onPageDismiss(reason: Int, stayDuration: Long, currentPosition: Double, totalDuration: Double) {
            FloatingReporter.reportPageDismiss(
                FloatingReporter.FORM_FULLSCREEN, reason, stayDuration, currentPosition, totalDuration
            )
            // Tells the game that the fullscreen form went, with the reason given to the dismiss.
            visibleListener?.onDismiss(TYPE_FULLSCREEN, reason)
        }
    }
}
