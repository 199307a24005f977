/*
 * Main-thread task that clears the game callback target, then releases and drops the floating
 * player.
 */
package com.bytedance.ttgame.module.gamevideoplayer.impl.nativeplayer

internal object ReleaseRunnable : Runnable {

    override fun run() {
        NativeVideoPlayerManager.callbackMethod = null
        NativeVideoPlayerManager.callbackGameObjectName = null
        NativeVideoPlayerManager.floatingPlayer?.release()
        NativeVideoPlayerManager.floatingPlayer = null
    }
}
