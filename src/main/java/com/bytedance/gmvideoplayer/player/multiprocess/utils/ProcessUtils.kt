package com.bytedance.gmvideoplayer.player.multiprocess.utils

/**
 * Helpers of the player process.
 */
object ProcessUtils {
    /**
     * Writes out what the process's standard streams still hold.
     */
    fun flush() {
        System.out.flush()
        System.err.flush()
    }
}
