/*
 * Main-thread task that seeks the floating player to the given number of seconds.
 */
package com.bytedance.ttgame.module.gamevideoplayer.impl.nativeplayer

internal class SeekRunnable(private val seconds: Double) : Runnable {
    override fun run() {
        NativeVideoPlayerManager.floatingPlayer?.seekSecond(seconds)
    }
}
