package gsdk.impl.gamevideoplayer.nativeplayer

import org.json.JSONObject

/**
 * The player's settings. The game SDK hands none in here, so each key gives its default.
 */
object GameVideoConfig {

    private val settings = JSONObject()

    fun getSettings(): JSONObject = settings

    fun getValue(settings: JSONObject, key: String, default: Boolean): Boolean =
        settings.optBoolean(key, default)

    fun getValue(settings: JSONObject, key: String, default: Int): Int =
        settings.optInt(key, default)

    /**
     * Preloading runs in the player process unless the settings turn it off.
     */
    fun isPreloadEnabled(): Boolean = getValue(getSettings(), "enable_preload", true)
}
