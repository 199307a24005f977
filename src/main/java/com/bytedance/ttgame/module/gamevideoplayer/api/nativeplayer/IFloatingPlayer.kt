package com.bytedance.ttgame.module.gamevideoplayer.api.nativeplayer

import android.graphics.Rect

/**
 * The floating player that NativeVideoPlayerManager drives; every call but the getters comes on
 * the main thread.
 */
interface IFloatingPlayer {
    fun setUrl(url: String)

    fun play()

    fun pause()

    fun setLoop(isLoop: Boolean)

    fun seekSecond(second: Double)

    fun setSpeed(speed: Float)

    fun setVolume(volume: Float)

    /**
     * Position and length in seconds.
     */
    val time: Double

    val duration: Double

    val currentVolume: Float

    fun showFullscreen()

    fun showWindow()

    /**
     * Screen rectangle of the form that shows now.
     */
    fun getLocationRect(rect: Rect)

    /**
     * Takes the player off the screen; byUser gives close reason 1.
     */
    fun close(byUser: Boolean)

    fun release()
}
