/*
 * Main-thread stop: pauses the floating player, then seeks back to zero seconds.
 */
package com.bytedance.ttgame.module.gamevideoplayer.impl.nativeplayer

internal object StopRunnable : Runnable {

    override fun run() {
        NativeVideoPlayerManager.floatingPlayer?.pause()
        NativeVideoPlayerManager.floatingPlayer?.seekSecond(0.0)
    }
}
