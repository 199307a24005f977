package gsdk.impl.gamevideoplayer.nativeplayer

import android.util.Log
import java.lang.reflect.Field
import java.lang.reflect.Method

/**
 * Reaches Unity's player class by reflection, so the module loads without Unity on its class path.
 */
object NativeBridge {

    private const val TAG = "NativeBridge"
    private const val UNITY_PLAYER_CLASS = "com.unity3d.player.UnityPlayer"

    var unityPlayerClass: Class<*>? = null
        private set

    /**
     * UnityPlayer.currentActivity, a static field.
     */
    var activityField: Field? = null
        private set

    private var sendMessageMethod: Method? = null

    @Throws(ClassNotFoundException::class, NoSuchFieldException::class, NoSuchMethodException::class)
    fun initialize() {
        val clazz = Class.forName(UNITY_PLAYER_CLASS)
        activityField = clazz.getField("currentActivity")
        sendMessageMethod = clazz.getMethod(
            "UnitySendMessage", String::class.java, String::class.java, String::class.java
        )
        unityPlayerClass = clazz
    }

    /**
     * UnityPlayer.UnitySendMessage(gameObject, method, json); without Unity the message is dropped.
     */
    fun sendMessage(gameObject: String, method: String, json: String) {
        try {
            if (unityPlayerClass == null) {
                initialize()
            }
            sendMessageMethod?.invoke(null, gameObject, method, json)
        } catch (t: Throwable) {
            Log.e(TAG, "sendMessage failed", t)
        }
    }
}
