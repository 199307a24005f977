/*
 * Stands in for a player that runs in another process: playback, display, frame and listener calls
 * are forwarded to a RemotePlayer created by a bound service. The constructor posts the bind to
 * the main thread. Once bound, settings are pushed to the service, the remote player is created,
 * and the actions usePlayer queued in the meantime are replayed in order under the same lock.
 * Setters go through usePlayer, while getters read the player field directly. Local listeners are
 * wrapped in interprocess listeners kept in two maps, and disconnect, release or process death
 * releases every wrapper and empties the maps.
 */
package com.bytedance.gmvideoplayer.player.multiprocess.main

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.bytedance.gmvideoplayer.core.common.CommonSettings
import com.bytedance.gmvideoplayer.core.common.Logger
import com.bytedance.gmvideoplayer.player.base.api.BitmapAbility
import com.bytedance.gmvideoplayer.player.base.api.DisplayControl
import com.bytedance.gmvideoplayer.player.base.api.FrameBuffer
import com.bytedance.gmvideoplayer.player.base.api.FrameBufferAbility
import com.bytedance.gmvideoplayer.player.base.api.IPlayer
import com.bytedance.gmvideoplayer.player.base.api.PlayOptions
import com.bytedance.gmvideoplayer.player.base.api.PlayerEventListener
import com.bytedance.gmvideoplayer.player.base.api.PlayerStateListener
import com.bytedance.gmvideoplayer.player.base.utils.PlayerSettings
import com.bytedance.gmvideoplayer.player.multiprocess.RemotePlayer
import com.bytedance.gmvideoplayer.player.multiprocess.RemotePlayerEventListener
import com.bytedance.gmvideoplayer.player.multiprocess.RemotePlayerStateListener
import com.bytedance.gmvideoplayer.player.multiprocess.utils.RemoteCalls
import java.util.concurrent.ConcurrentHashMap

internal class LocalCommonPlayer(context: Context, playerClass: Class<out IPlayer>) : IPlayer,
    DisplayControl,
    BitmapAbility, FrameBufferAbility {

    /**
     * The disconnect action routes into onServiceDisconnect, which releases and clears the
     * listener wrappers.
     */
    private val connector = ServiceConnector(context).apply {
        setDisconnectAction {
            onServiceDisconnect("service disconnect")
        }
    }

    private var player: RemotePlayer? = null
    /**
     * Holds actions requested before the remote player exists; it is touched only inside
     * synchronized(this) blocks and drained once, in the order the actions were added.
     */
    private var playerPendingActions: ArrayList<(player: RemotePlayer) -> Unit> = arrayListOf()
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        // The bind is posted to the main looper, so the constructor returns before any connection
        // exists and early setter calls end up queued by usePlayer.
        mainHandler.post {
            connector.bind { service ->
                try {
                    // Common settings are sent only when CommonSettings.current is non-null, while
                    // a player settings snapshot is always sent.
                    CommonSettings.current?.also { settings ->
                        service.applyCommonSettings(settings)
                    }
                    service.applyPlayerSettings(PlayerSettings.instance.snapshot())
                } catch (e: Throwable) {
                    // A failure in either settings call is only logged, so createPlayer below
                    // still runs.
                    Logger.w(TAG, "sync settings failed", e)
                }
                val created = service.createPlayer(playerClass.name)
                // Assigned under the lock that usePlayer takes, so no call runs ahead of the queue.
                synchronized(this) {
                    player = created
                    player?.also { player ->
                        val actions = ArrayList(playerPendingActions)
                        playerPendingActions.clear()
                        for (action in actions) {
                            RemoteCalls.call(player, action)
                        }
                        // Notify listeners when the remote player process dies
                        player.asBinder().linkToDeath({
                            playerStateListenerMap.keys.forEach {
                                it.onPlayerStateChanged(
                                    5,
                                    1000,
                                    "player process death"
                                )
                            }
                            onServiceDisconnect("player process death")
                        }, 0)
                    }
                }
            }
        }
    }

    /**
     * Returns this instance, so DisplayControl calls land on the same forwarding methods.
     */
    override fun getBehaviour(): DisplayControl {
        return this
    }

    override fun setSurface(surface: Surface?) {
        usePlayer { player -> player.setSurface(surface) }
    }

    /**
     * The remote release call is queued if no player exists yet, but unbinding and listener
     * cleanup happen at once.
     */
    override fun release() {
        usePlayer { player -> player.release() }
        connector.unbind()
        onServiceDisconnect("release")
    }

    override fun setUrl(url: String?) {
        usePlayer { player -> player.behaviour().setUrl(url) }
    }

    override fun setUrlWithOptions(url: String?, playOptions: PlayOptions) {
        usePlayer { player -> player.behaviour().setUrlWithOptions(url, playOptions) }
    }

    override fun play() {
        usePlayer { player -> player.behaviour().play() }
    }

    override fun pause() {
        usePlayer { player -> player.behaviour().pause() }
    }

    override fun stop() {
        usePlayer { player -> player.behaviour().stop() }
    }

    override fun isPlaying(): Boolean {
        // Reads player without the lock; until the player is created, false is passed as the
        // fallback result.
        return RemoteCalls.callOrDefault(player, false) { player -> player.behaviour().isPlaying }
    }

    override fun setVolume(volume: Float) {
        usePlayer { player -> player.behaviour().setVolume(volume) }
    }

    override fun getCurrentVolume(): Float {
        return RemoteCalls.callOrDefault(player, 0f) { player -> player.behaviour().volume }
    }

    override fun setAspectRatio(mode: DisplayControl.AspectRatio) {
        usePlayer { player -> player.behaviour().setAspectRatio(mode.ordinal) }
    }

    override fun getAspectRatio(): DisplayControl.AspectRatio? {
        val index: Int = RemoteCalls.callOrDefault(player, -1) { player -> player.behaviour().getAspectRatioIndex() }
        // Turns the remote index back into the enum and treats anything outside 0 until
        // values().size as null; for example, the fallback -1 gives null, and so does an index
        // equal to the enum's size.
        if (index < 0) {
            return null
        } else if (index >= DisplayControl.AspectRatio.values().size) {
            return null
        }
        return DisplayControl.AspectRatio.values()[index]
    }

    private val playerStateListenerMap: ConcurrentHashMap<PlayerStateListener, RemotePlayerStateListener> = ConcurrentHashMap()
    private val playerEventListenerMap: ConcurrentHashMap<PlayerEventListener, RemotePlayerEventListener> = ConcurrentHashMap()

    override fun addPlayerStateListener(listener: PlayerStateListener) {
        // A listener that is already registered is ignored. The map entry is written at once, so a
        // second add or a remove made before the player exists finds it.
        if (playerStateListenerMap.containsKey(listener)) {
            return
        }
        // The wrapper stored as the map value is the same object registered remotely, so a later
        // remove can hand that exact object back.
        InterprocessPlayerStateListener(listener).also { transListener ->
            playerStateListenerMap[listener] = transListener
            usePlayer { player ->
                player.behaviour().addStateListener(transListener)
            }
        }
    }

    override fun removePlayerStateListener(listener: PlayerStateListener) {
        if (!playerStateListenerMap.containsKey(listener)) {
            return
        }
        // The entry leaves the map at once, but the remote removal and the wrapper's release wait
        // in the queue if the player does not exist yet.
        playerStateListenerMap.remove(listener)?.also {
            usePlayer { player ->
                player.behaviour().removeStateListener(it)
                if (it is InterprocessPlayerStateListener) {
                    it.release()
                }
            }
        }
    }

    override fun addPlayerEventListener(listener: PlayerEventListener) {
        if (playerEventListenerMap.containsKey(listener)) {
            return
        }
        InterprocessPlayerEventListener(listener).also { transListener ->
            playerEventListenerMap[listener] = transListener
            usePlayer { player ->
                player.behaviour().addEventListener(transListener)
            }
        }
    }

    override fun removePlayerEventListener(listener: PlayerEventListener) {
        if (!playerEventListenerMap.containsKey(listener)) {
            return
        }
        playerEventListenerMap.remove(listener)?.also {
            usePlayer { player ->
                player.behaviour().removeEventListener(it)
                if (it is InterprocessPlayerEventListener) {
                    it.release()
                }
            }
        }
    }

    override fun getFrame(): Bitmap? {
        // Capturing a frame goes to the RemotePlayer itself rather than through behaviour(), and
        // it falls back to null.
        return RemoteCalls.callOrDefault(this.player, null) { player -> player.captureFrame() }
    }

    override fun getFrameBuffer(copy: Boolean): FrameBuffer? {
        return RemoteCalls.callOrDefault(player, null) { player -> player.getFrameBuffer(copy) }
    }

    /**
     * Runs the action now if the remote player exists; otherwise it appends the action to
     * playerPendingActions, to be replayed by the init block.
     */
    private fun usePlayer(action: (player: RemotePlayer) -> Unit) {
        // Pending player settings are pushed first, but only to a service that is already bound.
        // The flag is cleared either way, so an unbound service instead receives the snapshot sent
        // when it binds.
        if (PlayerSettings.instance.needsSync()) {
            connector.getBoundService()?.also { service ->
                service.applyPlayerSettings(PlayerSettings.instance.snapshot())
            }
            PlayerSettings.instance.setNeedsSync(false)
        }

        synchronized(this@LocalCommonPlayer) {
            player?.also { player ->
                RemoteCalls.call(player, action)
            } ?: kotlin.run {
                playerPendingActions.add(action)
            }
        }
    }

    /**
     * Reached from the disconnect action, from the death recipient and from release, so it can run
     * more than once; a later run finds both maps empty and only logs.
     */
    private fun onServiceDisconnect(reason: String) {
        Logger.i(TAG, "onServiceDisconnect: $reason")
        playerStateListenerMap.values.forEach {
            (it as InterprocessPlayerStateListener).release()
        }
        playerStateListenerMap.clear()
        playerEventListenerMap.values.forEach {
            (it as InterprocessPlayerEventListener).release()
        }
        playerEventListenerMap.clear()
    }
    companion object {
        const val TAG = "LocalCommonPlayer"
    }
}
