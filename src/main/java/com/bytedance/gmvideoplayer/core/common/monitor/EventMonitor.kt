package com.bytedance.gmvideoplayer.core.common.monitor

import com.bytedance.gmvideoplayer.core.common.Logger
import org.json.JSONObject

/**
 * The player's monitor events; they go to the player's log.
 */
object EventMonitor {

    private const val TAG = "EventMonitor"

    fun reportEvent(event: String, category: JSONObject, metric: JSONObject?, extra: JSONObject?) {
        Logger.i(TAG, "$event category=$category metric=$metric extra=$extra")
    }
}
