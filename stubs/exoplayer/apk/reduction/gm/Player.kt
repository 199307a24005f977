// Stand-in for the shrunk ExoPlayer copy: the player (ex, kr, fm), its internal handler (n) and event adapter (bb, bm), handing on to the served ExoPlayer 2.19.1.
package exoplayer.apk.reduction.gm

import android.content.Context
import android.os.Looper
import android.util.Log
import android.view.Surface
import com.bytedance.gmvideoplayer.player.base.api.PlayerStateListener
import com.google.android.exoplayer2.C as ExoC
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Renderer
import com.google.android.exoplayer2.video.VideoSize
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** ExoPlayer */
interface ex {
    /** ExoPlayer.Builder; a() builds */
    class b(private val context: Context, private val renderersFactory: fs, private val mediaSourceFactory: id) {
        fun a(): ex = fm(ExoPlayer.Builder(context, renderersFactory, mediaSourceFactory).build())
    }
}

/** setMediaItem */
interface kr {
    fun a(item: ky)
}

/** ExoPlayerImpl, over the served player */
class fm internal constructor(private val player: ExoPlayer) : ex, kr {
    /** the volume set last */
    @Volatile
    @JvmField
    var S: Float = 1f

    /** the video scaling mode */
    @JvmField
    var N: Int = ExoC.VIDEO_SCALING_MODE_DEFAULT

    /** pending operation acknowledgements */
    @JvmField
    var C: Int = 0

    /** a period and a window to fill */
    @JvmField
    val l = cx.Period()
    @JvmField
    val ac = cx.Window()

    /** the audio focus: playing needs focus, which the served player asks for itself */
    @JvmField
    val w = AudioFocus()

    /** the internal player, reached through its handler */
    @JvmField
    val i_2 = Internal(n(player))

    /** the playback state now */
    val Y: hh
        get() {
            val timeline = player.currentTimeline
            val uid = if (timeline.isEmpty) null else timeline.getUidOfPeriod(player.currentPeriodIndex)
            val parameters = player.playbackParameters
            return hh(cx(timeline), j(uid, player.currentAdGroupIndex, player.currentAdIndexInAdGroup),
                player.playbackSuppressionReason, hv(parameters.speed, parameters.pitch))
        }

    class AudioFocus {
        /** the player command for playWhenReady: 1 play when ready, -1 do not play */
        fun a(playWhenReady: Boolean, playbackState: Int): Int =
            if (playWhenReady) 1 else -1
    }

    class Internal(@JvmField val h: n)

    /** addListener */
    fun b(listener: bb) = player.addListener(listener)

    /** verifyApplicationThread: a call from another thread is told of in the log */
    fun d() {
        if (Looper.myLooper() != player.applicationLooper) {
            Log.w("ExoPlayerImpl", "Player is accessed on the wrong thread")
        }
    }

    /** the playback state */
    fun e(): Int = player.playbackState

    fun k(): Boolean = player.playWhenReady

    /** isPlayingAd */
    fun n(): Boolean = player.isPlayingAd

    /** the current media item index */
    fun o(): Int = player.currentMediaItemIndex

    /** the current timeline */
    fun s(): cx = cx(player.currentTimeline)

    /** the current position in milliseconds */
    fun l(): Long = player.currentPosition

    fun g() = player.release()

    fun h() = player.prepare()

    /** removeSurfaceCallbacks: the served player lets go of an earlier surface holder itself */
    fun i() {
    }

    /** the repeat mode */
    fun a(repeatMode: Int) {
        player.repeatMode = repeatMode
    }

    fun a(volume: Float) {
        S = volume.coerceIn(0f, 1f)
        player.volume = S
    }

    fun a(surface: Surface?) = player.setVideoSurface(surface)

    /** stops; error is the error to stop with, or null */
    fun a(error: ei?) = player.stop()

    /** maybeNotifySurfaceSizeChanged: the served player tells of the size itself */
    fun a(width: Int, height: Int) {
    }

    fun a(mediaItemIndex: Int, positionMs: Long) = player.seekTo(mediaItemIndex, positionMs)

    /** updatePlayWhenReady */
    fun a(playWhenReady: Boolean, playerCommand: Int, reason: Int) {
        player.playWhenReady = playWhenReady && playerCommand != -1
    }

    /** sendRendererMessage: the video scaling mode */
    fun a(trackType: Int, messageType: Int, payload: Any) {
        if (trackType == ExoC.TRACK_TYPE_VIDEO && messageType == Renderer.MSG_SET_SCALING_MODE) {
            player.videoScalingMode = payload as Int
        }
    }

    /** updatePlaybackInfo: Y is read from the served player, which the internal handler has updated */
    fun a(playbackInfo: hh, operationAcks: Int, timelineChangeReason: Int, positionDiscontinuity: Boolean,
          pendingDiscontinuity: Boolean, discontinuityReason: Int, discontinuityWindowStartPositionUs: Long,
          oldMaskingMediaItemIndex: Int) {
        C -= operationAcks.coerceAtMost(C)
    }

    override fun a(item: ky) = player.setMediaItem(item.item)

    companion object {
        /** the reason of a playWhenReady change: 1 the user asked, 3 the audio focus was lost */
        fun a(playWhenReady: Boolean, playerCommand: Int): Int =
            if (playWhenReady && playerCommand != 1) 3 else 1
    }
}

/** HandlerWrapper of the internal player: a(what, obj) makes a message, a_2.a() sends it */
class n(private val player: ExoPlayer) {
    inner class a_2(private val what: Int, private val obj: Any) {
        fun a() {
            // 4: set the playback parameters
            if (what == 4) {
                val parameters = obj as hv
                player.playbackParameters = PlaybackParameters(parameters.a, parameters.c)
            }
        }
    }

    fun a(what: Int, obj: Any): Any = a_2(what, obj)
}

/**
 * The player's events as PlayerStateListener calls: 1 prepared (once per item), 2 playing,
 * 3 paused, 4 ended, 5 error (the error code and message); load state 1 loading, 0 idle.
 */
class bb(private val listeners: CopyOnWriteArrayList<PlayerStateListener>) : Player.Listener {
    private var prepared = false

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> listeners.forEach { it.onLoadStateChanged(1) }
            Player.STATE_READY -> {
                listeners.forEach { it.onLoadStateChanged(0) }
                if (!prepared) {
                    prepared = true
                    listeners.forEach { it.onPlayerStateChanged(1, 0, "") }
                }
            }
            Player.STATE_ENDED -> listeners.forEach { it.onPlayerStateChanged(4, 0, "") }
        }
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) {
            prepared = false
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        listeners.forEach { it.onPlayerStateChanged(if (isPlaying) 2 else 3, 0, "") }
    }

    override fun onPlayerError(error: PlaybackException) {
        listeners.forEach { it.onPlayerStateChanged(5, error.errorCode, error.message) }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        if (videoSize.width > 0 && videoSize.height > 0) {
            listeners.forEach { it.onVideoSizeChanged(videoSize.width, videoSize.height) }
        }
    }
}

/** the monitor record of one URL: a the URL, b when it was set (ms), c the session */
class bm(@JvmField val a: String?) {
    @JvmField
    val b: Long = System.currentTimeMillis()

    @JvmField
    val c: String = UUID.randomUUID().toString()
}
