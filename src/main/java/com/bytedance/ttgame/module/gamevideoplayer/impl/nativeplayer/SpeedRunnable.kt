/*
 * Main-thread task that applies a playback speed to the floating player, if any.
 */
package com.bytedance.ttgame.module.gamevideoplayer.impl.nativeplayer

internal class SpeedRunnable(private val speed: Float) : Runnable {

    override fun run() {
        NativeVideoPlayerManager.floatingPlayer?.setSpeed(speed)
    }
}
