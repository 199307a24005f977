/*
 * Implements PreloadService in this process by forwarding each call to a PreloadRemote obtained
 * through the PlayerService binding. Until the binding connects, remote is null, so preload
 * records one pending request and registerTask queues keys. The connect block syncs settings,
 * fetches the remote for serviceClass and then replays both. Per-key task callbacks stay local in
 * taskCallbacks, while the remote only ever sees the shared ServiceCallbackStub, whose replies are
 * posted to the main looper and handed to the matching callback. Config queries pass null and 0f
 * as the defaults to RemoteCalls.query.
 */
package com.bytedance.gmvideoplayer.player.multiprocess.main

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bytedance.gmvideoplayer.core.common.CommonSettings
import com.bytedance.gmvideoplayer.core.common.Logger
import com.bytedance.gmvideoplayer.player.base.preload.PreloadCallback
import com.bytedance.gmvideoplayer.player.base.preload.PreloadService
import com.bytedance.gmvideoplayer.player.base.preload.PreloadTaskCallback
import com.bytedance.gmvideoplayer.player.base.utils.PlayerSettings
import com.bytedance.gmvideoplayer.player.multiprocess.IPlayerCallback
import com.bytedance.gmvideoplayer.player.multiprocess.PreloadRemote
import com.bytedance.gmvideoplayer.player.multiprocess.utils.RemoteCalls

class PreloadServiceClient(context: Context, serviceClass: Class<out PreloadService>): PreloadService {
    private val serviceTag: String = "LocalPreloadService"
    private val connector = ServiceConnector(context.applicationContext)
    private val pendingKeys: ArrayList<String> = ArrayList()
    private var pendingPreload: Boolean = false
    /**
     * Only one early preload is kept: calling preload twice before connecting leaves the second
     * callback here and starts the remote preload once.
     */
    private var pendingCallback: PreloadCallback? = null
    /**
     * Callbacks stay in this process keyed by task key; registering a key again replaces its
     * callback, and delivering a reply removes the entry.
     */
    private val taskCallbacks = HashMap<String, PreloadTaskCallback>()
    private val handler: Handler = Handler(Looper.getMainLooper())
    private val callbackStub = ServiceCallbackStub()

    private var remote: PreloadRemote? = null

    init {
        connector.bind {
            try {
                // Settings are pushed before the remote is fetched and pending calls are replayed,
                // so replayed work sees them; a failed sync is only logged and setup continues.
                CommonSettings.settings?.run {
                    it.syncCommonSettings(this)
                }
                it.syncPlayerSettings(PlayerSettings.settings.snapshot())
            } catch (e: Throwable) {
                Logger.error(serviceTag, "sync settings failed", e)
            }
            remote = it.getPreloadService(serviceClass.name)

            // Replay the calls made before the remote service was connected
            remote?.apply {
                if (pendingPreload) {
                    RemoteCalls.execute(this) {
                        it.startPreload(pendingCallback)
                    }
                    // Cleared after replay, as the keys below, so a reconnect does not start it again.
                    pendingPreload = false
                }
                pendingKeys.forEach { key ->
                    RemoteCalls.execute(this) { s ->
                        // The shared stub is registered instead of the caller's callback. Replies
                        // are matched to the callback through taskCallbacks.
                        s.registerTask(key, callbackStub)
                    }
                }
                pendingKeys.clear()
            }
        }
    }

    override fun preload(context: Context, callback: PreloadCallback?) {
        remote?.run {
            RemoteCalls.execute(this) {
                it.startPreload(callback)
            }
        } ?: kotlin.run {
            pendingPreload = true
            pendingCallback = callback
        }
    }

    /**
     * Example: registerTask("a", cb) before connecting stores cb and queues "a"; on connect the
     * stub is registered for "a", and a later reply for "a" reaches cb once. A null key does
     * nothing; a null callback still registers the key, but its replies find no entry and are
     * dropped.
     */
    override fun registerTask(key: String?, callback: PreloadTaskCallback?) {
        key?.apply {
            if (callback != null) {
                taskCallbacks[key] = callback
            }

            remote?.run {
                RemoteCalls.execute(this) {
                    it.registerTask(key, callbackStub)
                }
            } ?: kotlin.run {
                pendingKeys.add(this)
            }
        }
    }

    override fun getConfigString(key: String?): String? =
        RemoteCalls.query(remote, null) {
            it.getConfigString(key)
        }

    override fun getConfigFloat(key: String?): Float =
        RemoteCalls.query(remote, 0f) {
            it.getConfigFloat(key)
        }

    override fun destroy() {
        // The remote destroy is issued before the connection is unbound.
        RemoteCalls.execute(remote) {
            it.destroy()
        }
        connector.unbind()
    }

    inner class ServiceCallbackStub: IPlayerCallback.CallbackStub() {
        override fun onCallback(key: String?, json: String?) {
            key?.apply {
                // Posting to the main looper keeps all taskCallbacks access on one thread. remove()
                // delivers at most one reply per registration, whichever method arrives first.
                handler.post {
                    taskCallbacks.remove(key)?.onCallback(key, json)
                }
            }
        }

        override fun onCallbackWithCode(key: String?, code: Int, json: String?) {
            key?.apply {
                handler.post {
                    taskCallbacks.remove(key)?.onCallbackWithCode(key, code, json)
                }
            }
        }

    }
}
