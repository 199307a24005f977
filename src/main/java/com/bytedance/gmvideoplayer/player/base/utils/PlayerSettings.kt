package com.bytedance.gmvideoplayer.player.base.utils

import android.os.Bundle

/**
 * The player's settings in this process. A change marks them dirty, so that the next call to the
 * player process carries a snapshot across first.
 */
class PlayerSettings {
    private val values = Bundle()

    @Volatile
    var isDirty = false

    @Synchronized
    fun snapshot(): Bundle = Bundle(values)

    /**
     * Takes the settings sent by the other process.
     */
    @Synchronized
    fun apply(snapshot: Bundle) {
        values.putAll(snapshot)
    }

    companion object {
        @JvmStatic
        val settings = PlayerSettings()
    }
}
