package com.bytedance.gmvideoplayer.player.multiprocess.sub

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.bytedance.gmvideoplayer.player.base.api.FrameBuffer
import com.bytedance.gmvideoplayer.player.base.api.BitmapAbility
import com.bytedance.gmvideoplayer.player.base.api.IDemandPlayer
import com.bytedance.gmvideoplayer.player.base.api.FrameBufferAbility
import com.bytedance.gmvideoplayer.player.base.api.IPlayer
import com.bytedance.gmvideoplayer.player.multiprocess.MultiProcessPlayer
import com.bytedance.gmvideoplayer.player.multiprocess.PlayerWrapper
import com.bytedance.gmvideoplayer.player.multiprocess.utils.ProcessUtils

/**
 * Hosts an IPlayer in this process. The player is built and released on the main thread, so calls
 * made before construction runs find it null.
 */
class SubProcessPlayer(context: Context, className: String) : MultiProcessPlayer.PlayerStub() {
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile
    private var ready = false
    @Volatile
    private var player: IPlayer? = null
    private val behaviourStub: BehaviourStub

    init {
        // The first lambda queues the action on the main thread and drops it if no player exists
        // by then. The second returns the behaviour on the caller's thread, or null until ready and
        // after release.
        behaviourStub = BehaviourStub({
            mainHandler.post {
                player?.apply {
                    // Throws ClassCastException if the behaviour is not an IDemandPlayer.
                    it(behaviour as IDemandPlayer)
                }
            }
        }, {
            if (ready) player?.behaviour as IDemandPlayer? else null
        })
        // The player is created by reflection on the main thread
        mainHandler.post {
            // className must name an IPlayer with a public (Context) constructor, or this throws
            // on the main thread.
            player = Class.forName(className)
                .getConstructor(Context::class.java)
                .newInstance(context) as IPlayer
            // Set only after player is assigned, so ready true means construction has finished.
            ready = true
        }
    }

    override fun getBehaviour(): PlayerWrapper {
        return behaviourStub
    }

    override fun setSurface(surface: Surface?) {
        mainHandler.post {
            player?.setSurface(surface)
        }
    }

    /**
     * Runs on the caller's thread, not posted. Returns null before ready or when the player lacks
     * FrameBufferAbility.
     */
    override fun getFrameBuffer(autoApply: Boolean): FrameBuffer? {
        return if (ready) {
            (player as? FrameBufferAbility)?.getFrameBuffer(autoApply)
        } else null
    }

    override fun getFrame(): Bitmap? {
        return if (ready) {
            (player as? BitmapAbility)?.frame
        } else null
    }

    override fun forceDraw() {
        if (ready) {
            player?.behaviour?.forceDraw()
        }
    }

    override fun release() {
        // Posted, so it runs after setSurface and behaviour calls already queued.
        mainHandler.post {
            player?.release()
            player = null
        }
    }

    override fun flushUtils() {
        ProcessUtils.flush()
    }
}
