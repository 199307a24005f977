/*
 * Hosts an IPlayer behind the RemotePlayer stub and creates it reflectively on the main thread.
 * Commands and surface changes are posted to the main looper. Frame getters and behaviour reads
 * run on the calling thread and are gated by the volatile prepared flag. Because the creation task
 * is posted before any other task, queued commands find the player already built.
 */
package com.bytedance.gmvideoplayer.player.multiprocess.sub

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.bytedance.gmvideoplayer.player.base.api.BitmapAbility
import com.bytedance.gmvideoplayer.player.base.api.FrameBuffer
import com.bytedance.gmvideoplayer.player.base.api.FrameBufferAbility
import com.bytedance.gmvideoplayer.player.base.api.IPlayer
import com.bytedance.gmvideoplayer.player.multiprocess.RemoteBehaviour
import com.bytedance.gmvideoplayer.player.multiprocess.RemotePlayer

class MultiProcessPlayer(context: Context, className: String) : RemotePlayer.Stub() {

    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    private var player: IPlayer? = null

    @Volatile
    private var prepared: Boolean = false

    init {
        // The player implementation is created reflectively on the main thread.
        handler.post {
            // className must name an IPlayer with a public constructor that takes a Context.
            val clazz = Class.forName(className)
            val constructor = clazz.getConstructor(Context::class.java)
            player = constructor.newInstance(context) as IPlayer
            // This is set after player, so a true value means player was assigned.
            prepared = true
        }
    }

    private val behaviourBridge = BehaviourBridge(
        { action ->
            handler.post {
                // Posted actions run in FIFO order after creation; after release, player is null
                // and the action is dropped.
                player?.let { action.invoke(it.behaviour) }
            }
        },
        {
            // Returns null until creation has finished on the main thread.
            if (prepared) player?.behaviour
            else null
        }
    )

    override fun getBehaviourStub(): RemoteBehaviour = behaviourBridge

    override fun setSurface(surface: Surface?) {
        handler.post { player?.setSurface(surface) }
    }

    /**
     * Returns null if the player is not ready, has been released, or cannot supply a Bitmap.
     */
    override fun getFrame2(): Bitmap? {
        if (prepared) {
            val current = player
            if (current is BitmapAbility) {
                return current.frame
            }
        }
        return null
    }

    override fun getFrameBuffer2(flag: Boolean): FrameBuffer? {
        if (prepared) {
            val current = player
            if (current is FrameBufferAbility) {
                return current.getFrameBuffer(flag)
            }
        }
        return null
    }

    override fun release() {
        // prepared stays true after release, but the getters still return null because player is
        // null.
        handler.post {
            player?.release()
            player = null
        }
    }

}
