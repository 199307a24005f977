/*
 * Turns each playback event into one info line on the player's log. Every public method goes
 * through the private report, which joins the player, the event name, the URL and an optional
 * extra; finished and error also carry the session.
 */
package com.bytedance.gmvideoplayer.player.base.monitor

import com.bytedance.gmvideoplayer.core.common.Logger

/**
 * Playback monitoring: one log line per event of a player, with the URL (and session) it plays.
 */
object MonitorReporter {
    private const val TAG = "MonitorReporter"

    fun reportPlay(player: String, url: String?) = report(player, "play", url)

    fun reportPause(player: String, url: String?) = report(player, "pause", url)

    fun reportStop(player: String, url: String?) = report(player, "stop", url)

    fun reportPrepared(player: String, url: String?) = report(player, "prepared", url)

    fun reportPlaying(player: String, url: String?) = report(player, "playing", url)

    fun reportRenderingStart(player: String, url: String?) = report(player, "rendering_start", url)

    /**
     * The four counts a to d are written as they are, unnamed, after the elapsed milliseconds.
     */
    fun reportFinished(player: String, session: String?, url: String?, elapsedMs: Long,
                       a: Int, b: Int, c: Int, d: Int) =
        report(player, "finished", url, "session=$session elapsed=$elapsedMs $a $b $c $d")

    fun reportError(player: String, session: String?, url: String?, subState: Int, msg: String?) =
        report(player, "error", url, "session=$session code=$subState msg=$msg")

    /**
     * extra defaults to empty, so a plain event's line ends in a trailing space.
     */
    private fun report(player: String, event: String, url: String?, extra: String = "") {
        Logger.i(TAG, "$player $event $url $extra")
    }
}
