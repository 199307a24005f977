/*
 * Sits in the game's process as a RemotePlayerStateListener stub and forwards each incoming call
 * to the wrapped listener.
 */
package com.bytedance.gmvideoplayer.player.multiprocess.main

import com.bytedance.gmvideoplayer.player.base.api.PlayerStateListener
import com.bytedance.gmvideoplayer.player.multiprocess.RemotePlayerStateListener

/**
 * Hands the player process's state calls to a listener of this process, until released.
 */
class InterprocessPlayerStateListener(listener: PlayerStateListener) : RemotePlayerStateListener.Stub() {
    /**
     * Volatile because the calls arrive on binder threads while release may run on another thread;
     * each call reads it once through ?., so a call after release does nothing.
     */
    @Volatile
    private var listener: PlayerStateListener? = listener

    override fun onPlayerStateChanged(state: Int, subState: Int, msg: String?) {
        listener?.onPlayerStateChanged(state, subState, msg)
    }

    override fun onLoadStateChanged(loadState: Int) {
        listener?.onLoadStateChanged(loadState)
    }

    override fun onVideoSizeChanged(width: Int, height: Int) {
        listener?.onVideoSizeChanged(width, height)
    }

    fun release() {
        listener = null
    }
}
