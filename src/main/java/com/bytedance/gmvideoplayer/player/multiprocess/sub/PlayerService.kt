/*
 * Serves one MultiProcessService binder to its clients. The settings calls overwrite this
 * process's CommonSettings or merge into PlayerSettings. createPlayer builds a new
 * SubProcessPlayer on every call, and getPreloadService keeps one PreloadStub per class name.
 * onBind also takes the client's IPlayerInfo binder and makes it the CurrentPlayer, so this
 * process reads the game's current player through binder calls.
 */
package com.bytedance.gmvideoplayer.player.multiprocess.sub

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.bytedance.gmvideoplayer.core.common.CommonSettings
import com.bytedance.gmvideoplayer.core.common.CurrentPlayer
import com.bytedance.gmvideoplayer.player.base.preload.PreloadCallback
import com.bytedance.gmvideoplayer.player.base.preload.PreloadService
import com.bytedance.gmvideoplayer.player.base.preload.PreloadServiceFactory
import com.bytedance.gmvideoplayer.player.base.preload.PreloadTaskCallback
import com.bytedance.gmvideoplayer.player.base.utils.PlayerSettings
import com.bytedance.gmvideoplayer.player.multiprocess.IPlayerCallback
import com.bytedance.gmvideoplayer.player.multiprocess.IPlayerInfo
import com.bytedance.gmvideoplayer.player.multiprocess.MultiProcessPlayer
import com.bytedance.gmvideoplayer.player.multiprocess.MultiProcessService
import com.bytedance.gmvideoplayer.player.multiprocess.PreloadRemote
import com.bytedance.gmvideoplayer.player.multiprocess.utils.call

/**
 * The player process (its own process in the manifest): creates players and preload services by
 * class name for the clients bound to it.
 */
class PlayerService : Service() {
    /**
     * Keyed by class name and touched only inside synchronized(preloadServices), since binder
     * threads may ask at the same time.
     */
    private val preloadServices = HashMap<String, PreloadRemote>()

    private val binder = object : MultiProcessService.PlayerServiceStub() {
        override fun syncCommonSettings(settings: Bundle?) {
            // Replaces the whole bundle, a null one included, rather than merging.
            CommonSettings.settings = settings
        }

        override fun syncPlayerSettings(snapshot: Bundle?) {
            // A null snapshot is ignored; otherwise its keys are put over the current values, and
            // keys it lacks keep their values.
            snapshot?.let { PlayerSettings.settings.apply(it) }
        }

        // Nothing is cached, so two calls give two separate players.
        override fun createPlayer(className: String): MultiProcessPlayer =
            SubProcessPlayer(this@PlayerService, className)

        @Suppress("UNCHECKED_CAST")
        override fun getPreloadService(className: String): PreloadRemote? = synchronized(preloadServices) {
            // Under the lock, a class's first request builds its service and later requests get
            // the same stub. A class that cannot be found or created throws from here and nothing
            // is stored.
            preloadServices.getOrPut(className) {
                PreloadStub(PreloadServiceFactory.factory.create(Class.forName(className) as Class<out PreloadService>))
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        // the client's process hands its player info along with the bind
        intent?.getBundleExtra("binders")?.getBinder("common_service")?.let {
            // Replaces any earlier current player; without the extra, the current player stays as
            // it was.
            CurrentPlayer.setPlayer(ServicePlayer(IPlayerInfo.PlayerInfoSource.asInterface(it)))
        }
        return binder
    }

    /**
     * The current player of the client's process, asked through its binder.
     */
    class ServicePlayer(private val info: IPlayerInfo) : CurrentPlayer.Player {
        /**
         * Each getter passes call a fallback of its own: null for the texts and lists, 0 for the
         * position, true for autoplay.
         */
        override fun getTitle(): String? = info.call(orError = null) { it.title }

        override fun getUrl(): String? = info.call(orError = null) { it.url }

        override fun getCoverUrl(): String? = info.call(orError = null) { it.coverUrl }

        override fun getDuration(): String? = info.call(orError = null) { it.duration }

        override fun getPosition(): Int = info.call(orError = 0) { it.position }

        override fun isAutoPlay(): Boolean = info.call(orError = true) { it.isAutoPlay }

        override fun getTags(): List<String>? = info.call(orError = null) { it.tags }

        override fun getPlaylist(): List<String>? = info.call(orError = null) { it.playlist }
    }

    /**
     * The game's preload service, answering task replies through the client's callback binder.
     */
    private inner class PreloadStub(private val service: PreloadService) : PreloadRemote.Stub() {
        override fun startPreload(callback: PreloadCallback?) {
            // Calls preload directly, with the service as context; PreloadService.init is not used
            // on this path.
            service.preload(this@PlayerService, callback)
        }

        override fun registerTask(key: String?, callback: IPlayerCallback?) {
            // Wraps the client's IPlayerCallback in a local PreloadTaskCallback, so the game's
            // service replies without dealing with binders, and each reply crosses back through
            // the client's binder. With a null callback the replies do nothing.
            service.registerTask(key, object : PreloadTaskCallback {
                override fun onCallback(key: String, json: String?) {
                    callback?.call { it.onCallback(key, json) }
                }

                override fun onCallbackWithCode(key: String, code: Int, json: String?) {
                    callback?.call { it.onCallbackWithCode(key, code, json) }
                }
            })
        }

        override fun getConfigString(key: String?): String? = service.getConfigString(key)

        override fun getConfigFloat(key: String?): Float = service.getConfigFloat(key)

        override fun destroy() {
            service.destroy()
        }
    }
}
