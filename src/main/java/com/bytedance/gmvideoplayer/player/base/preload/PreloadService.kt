package com.bytedance.gmvideoplayer.player.base.preload

import android.content.Context

/**
 * Preloads videos ahead of playing them. The game names the class (with a public no-argument
 * constructor); it runs in the player process, reached through PreloadServiceClient.
 */
interface PreloadService {
    /**
     * Sets preloading up: starts it with the cache limits of the callback.
     */
    fun init(context: Context, callback: PreloadCallback?) {
        preload(context, callback)
    }

    fun preload(context: Context, callback: PreloadCallback?)

    /**
     * The reply for key comes once, to callback.
     */
    fun registerTask(key: String?, callback: PreloadTaskCallback?)

    fun getConfigString(key: String?): String?

    fun getConfigFloat(key: String?): Float

    fun destroy()
}
