/*
 * Main-thread task that pauses the floating player, if one exists.
 */
package com.bytedance.ttgame.module.gamevideoplayer.impl.nativeplayer

internal object PauseRunnable : Runnable {

    override fun run() {
        NativeVideoPlayerManager.floatingPlayer?.pause()
    }
}
