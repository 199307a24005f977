/*
 * Adapts the player built by ex.b(...).a() from ContextRenderersFactory and an id to IPlayer and
 * IDemandPlayer, and sends playback milestones to MonitorReporter. Commands are posted to the main
 * looper through runInMain and return before they take effect. getDuration, getTime and isPlaying
 * instead post a block and wait on a CountDownLatch for its answer. Times cross this API in
 * seconds and are scaled to or from milliseconds. At construction this object is added first to
 * the state listener list, which is wrapped in bb and handed to the player, and
 * onPlayerStateChanged turns state codes into reports for the latest bm.
 */
package com.bytedance.gmvideoplayer.player.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Surface

import com.bytedance.gmvideoplayer.player.base.api.DataSource
import com.bytedance.gmvideoplayer.player.base.api.DisplayControl
import com.bytedance.gmvideoplayer.player.base.api.IDemandPlayer
import com.bytedance.gmvideoplayer.player.base.api.IPlayer
import com.bytedance.gmvideoplayer.player.base.api.PlayOptions
import com.bytedance.gmvideoplayer.player.base.api.PlayerEventListener
import com.bytedance.gmvideoplayer.player.base.api.PlayerStateListener
import com.bytedance.gmvideoplayer.player.base.monitor.MonitorReporter

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Renderer

import exoplayer.apk.reduction.gm.bb
import exoplayer.apk.reduction.gm.bm
import exoplayer.apk.reduction.gm.bv
import exoplayer.apk.reduction.gm.cx
import exoplayer.apk.reduction.gm.ei
import exoplayer.apk.reduction.gm.ex
import exoplayer.apk.reduction.gm.fm
import exoplayer.apk.reduction.gm.fs
import exoplayer.apk.reduction.gm.hh
import exoplayer.apk.reduction.gm.hv
import exoplayer.apk.reduction.gm.id
import exoplayer.apk.reduction.gm.j
import exoplayer.apk.reduction.gm.kr
import exoplayer.apk.reduction.gm.ky
import exoplayer.apk.reduction.gm.n

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

class EXOPlayer(context: Context) : IDemandPlayer, IPlayer, PlayerStateListener {
    private var aspectRatio: DisplayControl.AspectRatio? = null
    /**
     * Null until a URL is set, and while it is null no monitor report is sent. Each new URL
     * replaces it.
     */
    private var monitor: bm? = null
    /**
     * Copy-on-write, so listeners can be added or removed from any thread while another thread
     * iterates the list.
     */
    private val playerStateListeners = CopyOnWriteArrayList<PlayerStateListener>()
    private val playerEventListeners = CopyOnWriteArrayList<PlayerEventListener>()
    /**
     * Every runInMain block is posted here, so all player calls run on the main thread.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    private val renderersFactory: fs = ContextRenderersFactory(context)
    private val mediaSourceFactory: id = id(context)

    /**
     * The also block runs during construction, so this object is in playerStateListeners before
     * any caller can add its own listener.
     */
    private val exoPlayer: ex = ex.b(
        context, renderersFactory, mediaSourceFactory
    ).a().also {
        playerStateListeners.add(this)
        val listener = bb(playerStateListeners)
        (it as fm).b(listener)
    }

    override fun addPlayerEventListener(listener: PlayerEventListener) {
        playerEventListeners.add(listener)
    }

    override fun addPlayerStateListener(listener: PlayerStateListener) {
        playerStateListeners.add(listener)
    }

    /**
     * Uses the IDemandPlayer default rather than anything specific to this player.
     */
    override fun forceDraw() {
        super<IDemandPlayer>.forceDraw()
    }

    override fun getAspectRatio(): DisplayControl.AspectRatio? {
        return aspectRatio
    }

    /**
     * The player is its own DisplayControl, so aspect-ratio calls come back to setAspectRatio
     * here.
     */
    override fun getBehaviour(): DisplayControl {
        return this
    }

    override fun getCurrentVolume(): Float {
        // Unlike the getters below, this reads S on the calling thread without posting to the main
        // looper.
        val player = exoPlayer as fm
        player.d()
        return player.S
    }

    /**
     * Must be called off the main thread, because the caller waits on the latch until the posted
     * block has run there. The millisecond value is divided by 1000, so 90500 gives 90.5.
     */
    override fun getDuration(): Double {
        val duration = Ref.DoubleRef()
        duration.element = 0.0
        val latch = CountDownLatch(1)
        runInMain {
            val player = exoPlayer as fm
            player.d()
            val durationMs: Long
            // When n() holds, the length is read from the period data at periodId.b and
            // periodId.c. Otherwise it is the r field of the timeline entry at index o().
            if (player.n()) {
                val playbackInfo: hh = player.Y
                val periodId: j = playbackInfo.c
                playbackInfo.b.a(periodId.a, player.l)
                durationMs = bv.b(player.l.a(periodId.b, periodId.c))
            } else {
                val timeline: cx = player.s()
                // an empty timeline has no known duration
                durationMs = if (timeline.c()) C.TIME_UNSET else bv.b(timeline.a(player.o(), player.ac, 0L).r)
            }
            // An empty timeline leaves C.TIME_UNSET here, so the result is that constant divided
            // by 1000, a large negative number rather than 0.
            duration.element = durationMs / 1000.0
            latch.countDown()
        }
        latch.await()
        return duration.element
    }

    /**
     * Uses the same latch pattern as getDuration and returns l() divided by 1000, so 2500 becomes
     * 2.5.
     */
    override fun getTime(): Double {
        val time = Ref.LongRef()
        time.element = 0L
        val latch = CountDownLatch(1)
        runInMain {
            time.element = (exoPlayer as fm).l()
            latch.countDown()
        }
        latch.await()
        return time.element / 1000.0
    }

    /**
     * Blocks like getDuration. Any state other than ready, buffering included, yields false.
     */
    override fun isPlaying(): Boolean {
        val isPlaying = Ref.BooleanRef()
        isPlaying.element = false
        val latch = CountDownLatch(1)
        runInMain {
            val player = exoPlayer as fm
            var playing = false
            // ready, set to play and not suppressed
            if (player.e() == Player.STATE_READY && player.k()) {
                player.d()
                playing = player.Y.n == Player.PLAYBACK_SUPPRESSION_REASON_NONE
            }
            isPlaying.element = playing
            latch.countDown()
        }
        latch.await()
        return isPlaying.element
    }

    override fun onLoadStateChanged(loadState: Int) {
    }

    /**
     * Codes map as 1 finished, 2 playing, 3 rendering start, 4 prepared and 5 error. Any other
     * code, and any code that arrives before a URL is set, is ignored.
     */
    override fun onPlayerStateChanged(playerState: Int, subState: Int, msg: String?) {
        when (playerState) {
            1 -> {
                monitor?.let {
                    // The elapsed value is the current wall-clock milliseconds minus the monitor's
                    // b.
                    MonitorReporter.reportFinished(
                        "exoplayer",
                        it.c,
                        it.a,
                        System.currentTimeMillis() - it.b,
                        0,
                        0,
                        0,
                        0
                    )
                }
            }
            2 -> {
                monitor?.let {
                    MonitorReporter.reportPlaying(
                        "exoplayer",
                        it.a
                    )
                }
            }
            3 -> {
                monitor?.let {
                    MonitorReporter.reportRenderingStart(
                        "exoplayer",
                        it.a
                    )
                }
            }
            4 -> {
                monitor?.let {
                    MonitorReporter.reportPrepared(
                        "exoplayer",
                        it.a
                    )
                }
            }
            5 -> {
                monitor?.let {
                    // subState and msg are forwarded as the error detail.
                    MonitorReporter.reportError(
                        "exoplayer",
                        it.c,
                        it.a,
                        subState,
                        msg
                    )
                }
            }
        }
    }

    override fun onVideoSizeChanged(width: Int, height: Int) {
    }

    /**
     * The pause report is sent at once on the calling thread, before the posted pause actually
     * runs.
     */
    override fun pause() {
        monitor?.let {
            MonitorReporter.reportPause(
                "exoplayer",
                it.a
            )
        }
        runInMain {
            val player = exoPlayer as fm
            player.d()
            // Same sequence as the non-ended branch of play, but with false in place of true.
            val playerCommand = player.w.a(false, player.e())
            player.a(false, playerCommand, fm.a(false, playerCommand))
        }
    }

    /**
     * Like pause, this reports first and acts later on the main thread.
     */
    override fun play() {
        monitor?.let {
            MonitorReporter.reportPlay(
                "exoplayer",
                it.a
            )
        }
        runInMain {
            // once playback has ended, the current item is set again and played from the last window
            if ((exoPlayer as fm).e() == Player.STATE_ENDED) {
                val player = exoPlayer as fm
                val timeline: cx = player.s()
                // With an empty timeline there is no item, so an ended player is left as it is.
                val mediaItem: ky? =
                    if (timeline.c())
                        null
                    else
                        timeline.a(player.o(), player.ac, 0L).g
                // Seeks to index s().a() - 1 with no start position, so a one-entry timeline gives
                // index 0.
                mediaItem?.apply {
                    (exoPlayer as kr).a(mediaItem)
                    (exoPlayer as fm).a((exoPlayer as fm).s().a() - 1, C.TIME_UNSET)
                }
            } else {
                val player = exoPlayer as fm
                player.d()
                val playerCommand = player.w.a(true, player.e())
                player.a(true, playerCommand, fm.a(true, playerCommand))
            }
        }
    }

    override fun release() {
        runInMain { (exoPlayer as fm).g() }
    }

    override fun removePlayerEventListener(listener: PlayerEventListener) {
        playerEventListeners.remove(listener)
    }

    override fun removePlayerStateListener(listener: PlayerStateListener) {
        playerStateListeners.remove(listener)
    }

    /**
     * Seeks within the entry at o(). Seconds are scaled to milliseconds and truncated, so 2.5
     * becomes 2500 and 0.0019 becomes 1.
     */
    override fun seekTo(time: Double) {
        runInMain {
            val player = exoPlayer as fm
            player.a(player.o(), (1000 * time).toLong())
        }
    }

    /**
     * aspectRatio is updated inside the posted block, so getAspectRatio may return the previous
     * mode until the main thread runs it. Modes other than FitInside and FitOutside are stored but
     * leave the player's scaling unchanged.
     */
    override fun setAspectRatio(mode: DisplayControl.AspectRatio) {
        runInMain {
            // scaling mode passed to the video renderer
            val scalingMode: Int? = if (mode == DisplayControl.AspectRatio.FitInside) {
                C.VIDEO_SCALING_MODE_SCALE_TO_FIT
            } else if (mode == DisplayControl.AspectRatio.FitOutside) {
                C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
            } else {
                null
            }
            if (scalingMode != null) {
                val player = exoPlayer as fm
                player.d()
                // N is set and the same value is also sent to the video track as
                // MSG_SET_SCALING_MODE.
                player.N = scalingMode
                player.a(C.TRACK_TYPE_VIDEO, Renderer.MSG_SET_SCALING_MODE, scalingMode as Any)
            }
            aspectRatio = mode
        }
    }

    override fun setData(source: DataSource) {

    }

    /**
     * True repeats the current item, and false turns repeating off.
     */
    override fun setLoop(isLoop: Boolean) {
        runInMain {
            if (isLoop) {
                (exoPlayer as fm).a(Player.REPEAT_MODE_ONE)
            } else {
                (exoPlayer as fm).a(Player.REPEAT_MODE_OFF)
            }
        }
    }

    /**
     * Only the speed part changes, because the new hv keeps current.c. For example, setSpeed(1.5)
     * builds hv(1.5f, current.c).
     */
    override fun setSpeed(speed: Double) {
        runInMain {
            val player = exoPlayer as fm
            player.d()
            val current: hv = player.Y.o
            val speedParameters = hv(speed.toFloat(), current.c)
            player.d()
            // Nothing is sent when the new value equals Y.o, so setting the same speed twice does
            // nothing the second time.
            if (player.Y.o != speedParameters) {
                val playbackInfo: hh = player.Y.a(speedParameters)
                // C is incremented before message 4 is sent and before a is called with the
                // updated playbackInfo.
                player.C++
                (player.i_2.h.a(4, speedParameters) as n.a_2).a()
                player.a(playbackInfo, 0, 1, false, false, Player.DISCONTINUITY_REASON_INTERNAL, C.TIME_UNSET, C.INDEX_UNSET)
            }
        }
    }

    override fun setSurface(surface: Surface?) {
        runInMain {
            val player = exoPlayer as fm
            player.d()
            player.i()
            player.a(surface)
            // A null surface reports a size of 0 by 0, and any other surface reports
            // C.LENGTH_UNSET for both width and height.
            val size = if (surface == null) 0 else C.LENGTH_UNSET
            player.a(size, size)
        }
    }

    /**
     * A null url does nothing. The monitor is built from the url as given, while the player gets
     * the rewritten one from getRealUrl, after which h() is called.
     */
    override fun setUrl(url: String?) {
        runInMain {
            getRealUrl(url)?.run {
                monitor = bm(url)
                (exoPlayer as kr).a(ky.a(this))
                (exoPlayer as fm).h()
            }
        }
    }

    /**
     * Takes the same steps as setUrl.
     */
    override fun setUrlWithOptions(url: String?, playOptions: PlayOptions) {
        runInMain {
            getRealUrl(url)?.run {
                monitor = bm(url)
                (exoPlayer as kr).a(ky.a(this))
                (exoPlayer as fm).h()
            }
        }
    }

    /**
     * The value is passed through as given, with no range check here.
     */
    override fun setVolume(volume: Float) {
        runInMain { (exoPlayer as fm).a(volume) }
    }

    /**
     * Reports before posting, like pause.
     */
    override fun stop() {
        monitor?.let {
            MonitorReporter.reportStop(
                "exoplayer",
                it.a
            )
        }
        runInMain {
            val player = exoPlayer as fm
            player.d()
            player.d()
            player.w.a(player.k(), Player.STATE_IDLE)
            // The cast picks the overload of a that takes ei, passing null to it.
            player.a(null as ei?)
        }
    }

    private fun getRealUrl(oriUrl: String?): String? {
        return oriUrl?.run {
            if (oriUrl.startsWith("jar:file://")) {
                oriUrl.replace("jar:file://", "asset://")
            } else {
                oriUrl
            }
        }
    }

    /**
     * Always posts, even when already on the main thread, so the action runs later. Actions posted
     * from one thread run in posting order.
     */
    private fun runInMain(action: () -> Unit) {
        mainHandler.post(InvokeRunnable(action))
    }
}
