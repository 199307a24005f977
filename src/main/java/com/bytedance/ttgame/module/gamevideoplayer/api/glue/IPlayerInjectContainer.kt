package com.bytedance.ttgame.module.gamevideoplayer.api.glue

import org.json.JSONObject

/**
 * The game SDK's log channel.
 */
interface IPlayerInjectContainer {
    fun sendLog(realTime: Boolean, eventName: String, data: JSONObject)
}
