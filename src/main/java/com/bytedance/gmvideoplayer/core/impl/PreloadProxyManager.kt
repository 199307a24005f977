/*
 * Hands out PreloadService instances: with useProxy, one PreloadServiceClient per service class,
 * created on first request and cached in the map for the life of the process; without it, a new
 * factory-made instance on each call.
 */
package com.bytedance.gmvideoplayer.core.impl

import android.content.Context
import com.bytedance.gmvideoplayer.player.base.preload.PreloadService
import com.bytedance.gmvideoplayer.player.base.preload.PreloadServiceFactory
import com.bytedance.gmvideoplayer.player.multiprocess.main.PreloadServiceClient
import com.bytedance.gmvideoplayer.player.multiprocess.main.ServiceConnector
import java.util.concurrent.ConcurrentHashMap

object PreloadProxyManager {
    private val proxyServices = ConcurrentHashMap<Class<out PreloadService>, PreloadServiceClient>()

    fun getPreloadService(context: Context, clazz: Class<out PreloadService>, useProxy: Boolean): PreloadService {
        return if (useProxy) {
            // The lock-free lookup serves the common case; the synchronized getOrPut stops two
            // racing first callers from each building a client, and the first caller's context is
            // the one kept.
            proxyServices[clazz] ?: synchronized(PreloadProxyManager) {
                proxyServices.getOrPut(clazz) { PreloadServiceClient(context, clazz) }
            }
        } else {
            PreloadServiceFactory.factory.create(clazz)
        }
    }

    fun initialize(context: Context) {
        ServiceConnector(context).let {
            it.bind {

            }
            it.unbind()
        }
    }
}
