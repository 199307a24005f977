/*
 * Forwards each call to android.util.Log only while the enabled flag is set, so a single write
 * silences or restores every level; debug and error are the same calls as d and e.
 */
package com.bytedance.gmvideoplayer.core.common

import android.util.Log

/**
 * The player's log: android.util.Log, switched off as a whole with enabled.
 */
object Logger {
    /**
     * Volatile, so a switch made on one thread is seen by logging on every other.
     */
    @Volatile
    var enabled = true

    fun isEnabled(): Boolean = enabled

    fun d(tag: String, msg: String) {
        if (enabled) Log.d(tag, msg)
    }

    fun debug(tag: String, msg: String) = d(tag, msg)

    fun i(tag: String, msg: String) {
        if (enabled) Log.i(tag, msg)
    }

    fun w(tag: String, msg: String, t: Throwable) {
        if (enabled) Log.w(tag, msg, t)
    }

    fun e(tag: String, msg: String, t: Throwable) {
        if (enabled) Log.e(tag, msg, t)
    }

    fun error(tag: String, msg: String, t: Throwable) = e(tag, msg, t)
}
