package com.bytedance.gmvideoplayer.player.multiprocess.main

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Surface
import com.bytedance.gmvideoplayer.core.common.CommonSettings
import com.bytedance.gmvideoplayer.core.common.Logger
import com.bytedance.gmvideoplayer.player.base.api.BitmapAbility
import com.bytedance.gmvideoplayer.player.base.api.DataSource
import com.bytedance.gmvideoplayer.player.base.api.DisplayControl
import com.bytedance.gmvideoplayer.player.base.api.FrameBuffer
import com.bytedance.gmvideoplayer.player.base.api.FrameBufferAbility
import com.bytedance.gmvideoplayer.player.base.api.IDemandPlayer
import com.bytedance.gmvideoplayer.player.base.api.IPlayer
import com.bytedance.gmvideoplayer.player.base.api.PlayOptions
import com.bytedance.gmvideoplayer.player.base.api.PlayerEventListener
import com.bytedance.gmvideoplayer.player.base.api.PlayerStateListener
import com.bytedance.gmvideoplayer.player.base.utils.PlayerSettings
import com.bytedance.gmvideoplayer.player.multiprocess.MultiProcessPlayer
import com.bytedance.gmvideoplayer.player.multiprocess.MultiProcessService
import com.bytedance.gmvideoplayer.player.multiprocess.RemotePlayerStateListener
import com.bytedance.gmvideoplayer.player.multiprocess.utils.RemoteCalls
import java.util.concurrent.ConcurrentHashMap

class LocalDemandPlayer(context: Context, playerClass: Class<out IPlayer>) : BitmapAbility, IDemandPlayer, FrameBufferAbility,
    IPlayer {

    companion object {
        const val TAG = "LocalDemandPlayer"

        /**
         * 在释放播放器的时候，是否要同时关闭播放器所在的进程
         */
        var enableCloseProcessOnRelease = false
    }

    /**
     * Holds actions issued before the remote player arrives; it is guarded by this object's
     * monitor and drained in insertion order.
     */
    private var playerActions = ArrayList<(MultiProcessPlayer) -> Unit>()
    /**
     * Keeps each caller listener's cross-process wrapper, because the same wrapper instance is
     * needed later to unregister it on the remote side.
     */
    private val playerStateListenerMap = ConcurrentHashMap<PlayerStateListener, RemotePlayerStateListener>()

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Stays null until the service returns a player; while null, usePlayer queues actions and
     * getters return their defaults.
     */
    private var player: MultiProcessPlayer? = null

    private val connector: ServiceConnector

    init {
        connector = ServiceConnector(context)
        // A dropped connection releases all listener wrappers through the same path used by
        // release and by process death.
        connector.setDisconnectAction { onServiceDisconnect("service disconnect") }

        // Binding is posted to the main looper, so the constructor returns before any player
        // exists and every early call goes to the queue.
        mainHandler.post {
            // ipc 去创建 player
            connector.bind { service: MultiProcessService ->
                try {
                    // 将主进程的配置项同步到播放器进程
                    if (CommonSettings.settings != null) {
                        service.syncCommonSettings(CommonSettings.settings)
                    }
                    // Settings are pushed before createPlayer so the remote player starts with the
                    // main-process configuration; a sync failure is only logged and creation still
                    // goes ahead.
                    service.syncPlayerSettings(PlayerSettings.settings.snapshot())
                } catch (throwable: Throwable) {
                    Logger.e(TAG, "sync settings failed", throwable)
                }

                val created = service.createPlayer(playerClass.name)
                // Assigning and draining under the same lock that usePlayer takes stops new actions
                // from being appended, or run ahead of the queue, while the queue is replayed.
                synchronized(this@LocalDemandPlayer) {
                    player = created
                    player?.let { it ->
                        for (action in playerActions) {
                            RemoteCalls.call(it, action)
                        }
                        playerActions.clear()

                        // service 端进程死亡时，通知所有监听者出错并断开连接
                        it.asBinder().linkToDeath(object : IBinder.DeathRecipient {
                            override fun binderDied() {
                                for (listener in playerStateListenerMap.keys) {
                                    // Every registered state listener is notified of the failure
                                    // before the wrappers are released.
                                    listener.onPlayerStateChanged(5, 1000, "player process death")
                                }
                                onServiceDisconnect("player process death")
                            }
                        }, 0)
                    }
                }
            }

        }
    }

    override fun getBehaviour(): IDemandPlayer {
        return this
    }

    override fun setSurface(surface: Surface?) {
        usePlayer {  it.setSurface(surface) }
    }

    override fun release() {
        // If the player has not been created yet, these actions are queued like any other call
        // rather than dropped.
        usePlayer {  it.release() }
        if (enableCloseProcessOnRelease) {
            // 关闭播放器进程
            usePlayer {  it.closeProcess() }
        }
        connector.unbind()
        onServiceDisconnect("release")
    }

    override fun setUrl(url: String?) {
        usePlayer {  it.behaviour.setUrl(url) }
    }

    override fun setUrlWithOptions(url: String?, playOptions: PlayOptions) {
        usePlayer { it.behaviour.setSourceWithConfig(url, playOptions) }
    }

    override fun play() {
        usePlayer { it.behaviour.play() }
    }

    override fun pause() {
        usePlayer { it.behaviour.pause() }
    }

    override fun stop() {
        usePlayer { it.behaviour.stop() }
    }

    override fun isPlaying(): Boolean {
        // Reads go straight through RemoteCalls with a default, here false, and are never queued.
        return RemoteCalls.callOrDefault(player, false) { it.behaviour.isPlaying }
    }

    override fun setVolume(volume: Float) {
        usePlayer { it.behaviour.setVolume(volume) }
    }

    override fun getCurrentVolume(): Float {
        return RemoteCalls.callOrDefault(player, 0f) { it.behaviour.volume }
    }

    override fun setAspectRatio(mode: DisplayControl.AspectRatio) {
        usePlayer { it.behaviour.setAspectRatio(mode.ordinal) }
    }

    override fun getAspectRatio(): DisplayControl.AspectRatio? {
        // The remote side reports the enum ordinal; anything outside 0 until values.size, such as
        // the -1 fallback when no player exists, becomes null.
        val index = RemoteCalls.callOrDefault(player, -1) { it.behaviour.aspectRatio }
        if (index < 0) return null
        val values = DisplayControl.AspectRatio.values()
        if (index >= values.size) return null
        return values[index]
    }

    override fun setLoop(loop: Boolean) {
        usePlayer { it.behaviour.setLoop(loop) }
    }

    override fun setData(source: DataSource) {
        // The source is not passed as is but wrapped in a BufferReader before it reaches the
        // remote player.
        usePlayer { it.behaviour.setDataSource(BufferReader(source)) }
    }

    override fun seekTo(seconds: Double) {
        usePlayer { it.behaviour.seekTo(seconds) }
    }

    override fun setSpeed(speed: Double) {
        usePlayer { it.behaviour.setRate(speed) }
    }

    override fun getDuration(): Double {
        return RemoteCalls.callOrDefault(player, 0.0) { it.behaviour.duration }
    }

    override fun getTime(): Double {
        return RemoteCalls.callOrDefault(player, 0.0) { it.behaviour.position }
    }

    override fun addPlayerStateListener(listener: PlayerStateListener) {
        // Adding the same listener twice is a no-op once it is in the map.
        if (playerStateListenerMap.containsKey(listener)) {
            return
        }
        // The wrapper is created and recorded at once, so a second add or a remove made before the
        // player exists finds it.
        val remoteListener = InterprocessPlayerStateListener(listener)
        playerStateListenerMap[listener] = remoteListener
        usePlayer {
            it.behaviour.addListener(remoteListener)
        }
    }

    override fun addPlayerEventListener(listener: PlayerEventListener) {
        // TODO 未实现的代码
    }

    override fun removePlayerEventListener(listener: PlayerEventListener) {
        // TODO 未实现的代码
    }

    override fun removePlayerStateListener(listener: PlayerStateListener) {
        if (!playerStateListenerMap.containsKey(listener)) {
            return
        }
        // Taken out at once, so an add made before the player exists registers the listener anew.
        val remoteListener = playerStateListenerMap.remove(listener)
        usePlayer { player ->
            if (remoteListener != null) {
                player.behaviour.removeListener(remoteListener)
                if (remoteListener is InterprocessPlayerStateListener) {
                    remoteListener.release()
                }
            }
        }
    }

    override fun getFrame(): Bitmap? {
        return RemoteCalls.callOrDefault(player, null) { it.frame }
    }

    override fun getFrameBuffer(onlyKeyFrame: Boolean): FrameBuffer? {
        return RemoteCalls.callOrDefault(player, null) { it.getFrameBuffer(onlyKeyFrame) }
    }

    private fun usePlayer(action: (MultiProcessPlayer) -> Unit) {
        // 设置有改动时，先同步到播放器进程
        try {
            // Changed settings are pushed before each forwarded call. If the sync throws, the flag
            // stays set and the next call tries again; with no bound service, the sync is skipped
            // and the flag is still cleared.
            if (PlayerSettings.settings.isDirty) {
                connector.getBoundService()?.syncPlayerSettings(PlayerSettings.settings.snapshot())
                PlayerSettings.settings.isDirty = false
            }
        } catch (t: Throwable) {
            // ignore
        }

        // The lock makes the null check and the enqueue atomic with respect to the replay in init.
        synchronized(this) {
            if (player != null) {
                player?.let { RemoteCalls.call(it, action) }
            } else {
                playerActions.add(action)
            }
        }
    }

    override fun forceDraw() {
        usePlayer { it.forceDraw() }
    }

    private fun onServiceDisconnect(reason: String) {
        Logger.i(TAG, "onServiceDisconnect: $reason")
        // Every map value is created as an InterprocessPlayerStateListener in
        // addPlayerStateListener, so the cast holds.
        for (listener in playerStateListenerMap.values) {
            (listener as InterprocessPlayerStateListener).release()
        }
        // Clearing the map lets the same listeners be added again later, because the duplicate
        // check no longer finds them.
        playerStateListenerMap.clear()
    }
}
