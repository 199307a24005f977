package gsdk.impl.gamevideoplayer.nativeplayer

import com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerInjectContainer

/**
 * Builds the player's log events; the common params (app, server, role) are added by the caller.
 */
object EventTracker {

    private val commonParams = HashMap<String, Any?>()

    /**
     * The game SDK's log channel, looked up when the first event goes out.
     */
    var injectContainer: IPlayerInjectContainer? = null

    fun setParam(key: String, value: String) {
        commonParams[key] = value
    }

    fun getCommonParams(): Map<String, Any?> = HashMap(commonParams)

    fun newEvent(name: String): Event = Event(name)

    class Event(val eventName: String) {
        val params: MutableMap<String, Any?> = HashMap()

        fun put(key: String, value: Any): Event {
            params[key] = value
            return this
        }
    }
}
