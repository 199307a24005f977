package com.bytedance.gmvideoplayer.player.multiprocess.utils

import com.bytedance.gmvideoplayer.core.common.Logger

/**
 * Calls to the player process. A call that fails there (the process gone, an error thrown) is
 * logged and gives the default, so that the game's process goes on.
 */
object RemoteCalls {
    private const val TAG = "RemoteCalls"

    fun <T> execute(target: T?, block: (T) -> Unit) {
        target?.call(call = block)
    }

    fun <T, R> query(target: T?, default: R, block: (T) -> R): R =
        target?.call(orError = default, call = block) ?: default

    fun <P> call(player: P, action: (P) -> Unit) {
        player.call(call = action)
    }

    fun <P, R> callOrDefault(player: P?, default: R, block: (P) -> R): R =
        if (player == null) default else player.call(orError = default, call = block)

    internal fun fail(t: Throwable) {
        Logger.e(TAG, "remote call failed", t)
    }
}

/**
 * Runs call on this; if it throws, gives orError (nothing, for calls without a result).
 */
@Suppress("UNCHECKED_CAST")
fun <T, R> T.call(orError: R = Unit as R, call: (T) -> R): R =
    try {
        call(this)
    } catch (t: Exception) {
        RemoteCalls.fail(t)
        orError
    }
