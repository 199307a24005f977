package gsdk.impl.gamevideoplayer.nativeplayer

import android.content.Context
import com.bytedance.gmvideoplayer.core.impl.PreloadProxyManager
import com.bytedance.gmvideoplayer.player.base.preload.PreloadService

object NativePreloader {

    /**
     * enabled: the service runs in the player process behind a proxy; otherwise here.
     */
    fun createService(context: Context, clazz: Class<out PreloadService>, enabled: Boolean): PreloadService =
        PreloadProxyManager.getPreloadService(context, clazz, enabled)
}
