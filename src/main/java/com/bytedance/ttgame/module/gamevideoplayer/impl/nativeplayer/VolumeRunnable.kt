/*
 * Main-thread task that applies a volume to the floating player, if any.
 */
package com.bytedance.ttgame.module.gamevideoplayer.impl.nativeplayer

internal class VolumeRunnable(private val volume: Float) : Runnable {

    override fun run() {
        NativeVideoPlayerManager.floatingPlayer?.setVolume(volume)
    }
}
