/*
 * Main-thread task applying the loop flag to the floating player, if any.
 */
package com.bytedance.ttgame.module.gamevideoplayer.impl.nativeplayer

internal class LoopRunnable(private val isLoop: Boolean) : Runnable {
    override fun run() {
        NativeVideoPlayerManager.floatingPlayer?.setLoop(this.isLoop)
    }
}
