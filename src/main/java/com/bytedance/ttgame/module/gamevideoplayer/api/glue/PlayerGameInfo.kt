package com.bytedance.ttgame.module.gamevideoplayer.api.glue

import org.json.JSONObject

/**
 * The game's app id and the current server and role, added to every event of the player.
 */
class PlayerGameInfo(var appId: String?) {
    var serverId: String? = null
    var roleId: String? = null

    fun toJSONObject(): JSONObject {
        return JSONObject()
            .put("app_id", appId)
            .put("server_id", serverId)
            .put("role_id", roleId)
    }
}
