/*
 * Bridges a Unity game to a native floating video player. The game calls the public methods, which
 * post small Runnables to a main-thread handler, and those Runnables act on the shared
 * floatingPlayer field. init must come first: it stores the Unity callback target, sets up
 * preloading at most once while the object lives, and posts InitRunnable to build the player. The
 * object is also the player's drag, visibility, event and state listener, turning those callbacks
 * into JSON messages sent back through NativeBridge and into an analytics close event. Getters
 * such as getTime read the player directly on the calling thread.
 */
package com.bytedance.ttgame.module.gamevideoplayer.impl.nativeplayer

import android.app.Activity
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import com.bytedance.gmvideoplayer.core.impl_native.floating.DragListener
import com.bytedance.gmvideoplayer.core.impl_native.floating.VideoEventListener
import com.bytedance.gmvideoplayer.core.impl_native.floating.VisibleListener
import com.bytedance.gmvideoplayer.player.base.api.PlayerStateListener
import com.bytedance.gmvideoplayer.player.base.preload.PreloadCallback
import com.bytedance.gmvideoplayer.player.base.preload.PreloadService
import com.bytedance.gmvideoplayer.player.multiprocess.main.LocalDemandPlayer
import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerGlueService
import com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerInjectContainer
import com.bytedance.ttgame.module.gamevideoplayer.api.nativeplayer.IFloatingPlayer
import com.bytedance.ttgame.module.gamevideoplayer.api.ttplayer.ITTPlayerService
import gsdk.impl.gamevideoplayer.nativeplayer.EventTracker
import gsdk.impl.gamevideoplayer.nativeplayer.GameVideoConfig
import gsdk.impl.gamevideoplayer.nativeplayer.NativeBridge
import gsdk.impl.gamevideoplayer.nativeplayer.NativePreloader
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

object NativeVideoPlayerManager : DragListener, VisibleListener, VideoEventListener,
    PlayerStateListener {

    private const val TAG = "NativeVideoPlayerManage"

    /**
     * Shared player handle, changed only by the posted Runnables; it is null before init's task
     * runs and after release.
     */
    internal var floatingPlayer: IFloatingPlayer? = null
    /**
     * Held weakly so the Unity activity can still be collected; getUnityActivity fetches it again
     * once it is cleared.
     */
    private var unityActivity: WeakReference<Activity>? = null
    /**
     * Guards preload setup in init so it runs at most once.
     */
    private var isPreloadManagerSetup: Boolean = false

    /**
     * Every player-changing call is posted here, so the changes run on the main looper in the
     * order they were called.
     */
    private val mMainHandler = Handler(Looper.getMainLooper())
    /**
     * Unity target for callbacks. Both this and callbackMethod must be non-null before any message
     * is sent, and ReleaseRunnable clears both.
     */
    internal var callbackGameObjectName: String? = null
    internal var callbackMethod: String? = null
    /**
     * Set when state 4 arrives and reported as if_finish in the close event.
     */
    private var mVideoPlayCompletion: Boolean = false
    /**
     * elapsedRealtime at the last onShow; onDismiss subtracts it to get how long the player was
     * visible.
     */
    private var mFloatingShowTime: Long = 0L
    /**
     * Reused buffer that getLocationArray fills.
     */
    private val locationRect = Rect()
    internal var url: String = ""

    /**
     * Clears per-video state. It runs before InitRunnable is posted, so the URL that task sets is
     * not wiped.
     */
    private fun reset() {
        url = ""
        mVideoPlayCompletion = false
        mFloatingShowTime = 0L
        locationRect.set(0, 0, 0, 0)
    }

    /**
     * Writes the ids into the glue service's game info; it does nothing if the service or its game
     * info is missing.
     */
    fun setGameInfo(serverId: String?, roleId: String?) {
        val gameInfoService = ModuleManager.getService(IPlayerGlueService::class.java)
        gameInfoService?.gameInfo?.run {
            this.serverId = serverId
            this.roleId = roleId
        }
    }

    /**
     * Stores the callback target and copies the app, server and role ids into the tracker's
     * params. It then reads settings, sets up preloading and posts player creation. If no Unity
     * activity is found, it returns without posting anything, but the callback names stay stored.
     */
    @Throws(ClassNotFoundException::class, IllegalAccessException::class, NoSuchFieldException::class, NoSuchMethodException::class, JSONException::class)
    fun init(callbackGameObject: String, callbackMethod: String, url: String, x: Int, y: Int, width: Int, height: Int) {
        callbackGameObjectName = callbackGameObject
        this.callbackMethod = callbackMethod

        val gameInfoService = ModuleManager.getService(IPlayerGlueService::class.java)
        gameInfoService?.gameInfo?.run {
            with(toJSONObject()) {
                EventTracker.setParam("app_id", optString("app_id"))
                EventTracker.setParam("server_id", optString("server_id"))
                EventTracker.setParam("role_id", optString("role_id"))
            }
        }

        // Re-read from settings on every init, with false as the fallback.
        LocalDemandPlayer.enableCloseProcessOnRelease =
            GameVideoConfig.getValue(
                GameVideoConfig.getSettings(),
                "enable_close_process_on_release",
                false
            )

        // 初始化 activity
        val activity = getUnityActivity() ?: return

        // 初始化预加载
        val preloadServiceClass = getPreloadServiceClass()
        // If the player service gives no class object, setup is skipped and the flag stays false,
        // so the next init tries again.
        if (!isPreloadManagerSetup && preloadServiceClass != null) {
            val preloadService = NativePreloader.createService(
                activity.applicationContext,
                preloadServiceClass,
                GameVideoConfig.isPreloadEnabled()
            )
            // Cache size and age limits are read from settings, with the literals passed as
            // defaults.
            val preloadCallback = PreloadCallback(
                null,
                GameVideoConfig.getValue(
                    GameVideoConfig.getSettings(),
                    "preload_max_cache_size",
                    104857600
                ),
                GameVideoConfig.getValue(
                    GameVideoConfig.getSettings(),
                    "preload_max_cache_age",
                    604800
                )
            )
            preloadService.init(activity.applicationContext, preloadCallback)
            // Set only after preloadService.init returns.
            isPreloadManagerSetup = true
        }

        // Per-video state is cleared on the calling thread, before the player is rebuilt on the
        // main thread.
        reset()
        mMainHandler.post(
            InitRunnable(activity, x, y, width, height, url)
        )
    }

    /**
     * Returns the player service's preload class, or null when the service is absent or the value
     * is not a Class; the cast to a PreloadService subtype is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    private fun getPreloadServiceClass(): Class<out PreloadService>? {
        val playerService = ModuleManager.getService(ITTPlayerService::class.java)
        val preloadServiceClass =
            playerService?.preloadServiceClass
        return if (preloadServiceClass is Class<*>) preloadServiceClass as Class<out PreloadService> else null
    }

    /**
     * Returns the cached activity while it is alive. Otherwise it initializes NativeBridge the
     * first time it is needed and reads the activity from a static field through get(null). The
     * result is cached only when non-null, so a later call can retry.
     */
    @Throws(ClassNotFoundException::class, IllegalAccessException::class, NoSuchFieldException::class, NoSuchMethodException::class)
    private fun getUnityActivity(): Activity? {
        val cachedActivity = unityActivity?.get()
        if (cachedActivity != null) {
            return cachedActivity
        }
        if (NativeBridge.unityPlayerClass == null) {
            NativeBridge.initialize()
        }
        val activity = NativeBridge.activityField?.get(null) as Activity?
        if (activity != null) {
            unityActivity = WeakReference(activity)
        }
        return activity
    }

    /**
     * Like the other control methods, this only posts; the effect happens later on the main thread
     * and is dropped if no player exists then.
     */
    fun play() {
        mMainHandler.post(
            PlayRunnable
        )
    }

    fun pause() {
        mMainHandler.post(
            PauseRunnable
        )
    }

    fun stop() {
        mMainHandler.post(
            StopRunnable
        )
    }

    fun setLoop(isLoop: Boolean) {
        mMainHandler.post(
            LoopRunnable(isLoop)
        )
    }

    /**
     * The time is in seconds and is handed to seekSecond.
     */
    fun seekTo(time: Double) {
        mMainHandler.post(
            SeekRunnable(time)
        )
    }

    /**
     * Reads the player on the calling thread and returns 0.0 before init's task has run or after
     * release.
     */
    fun getTime(): Double {
        return floatingPlayer?.time ?: 0.0
    }

    fun getDuration(): Double {
        return floatingPlayer?.duration ?: 0.0
    }

    fun showFullscreen() {
        mMainHandler.post(
            ShowFullscreenRunnable
        )
    }

    fun showFloating() {
        mMainHandler.post(
            ShowWindowRunnable
        )
    }

    /**
     * Returns left, top, right, bottom. With no player, the last filled values are returned, which
     * are all zero after reset.
     */
    fun getLocationArray(): IntArray {
        floatingPlayer?.getLocationRect(locationRect)
        return intArrayOf(locationRect.left, locationRect.top, locationRect.right, locationRect.bottom)
    }

    fun close() {
        mMainHandler.post(
            CloseRunnable
        )
    }

    fun setSpeed(speed: Float) {
        mMainHandler.post(
            SpeedRunnable(speed)
        )
    }

    fun setVolume(volume: Float) {
        mMainHandler.post(
            VolumeRunnable(volume)
        )
    }

    fun getCurrentVolume(): Float {
        return floatingPlayer?.currentVolume ?: 0.0f
    }

    /**
     * The task also clears the callback target, so no further messages reach the game.
     */
    fun release() {
        mMainHandler.post(
            ReleaseRunnable
        )
    }

    /**
     * Forwards every state change to the game. For example, state 4, subState 0 and a null message
     * give {"callbackMethod":"onPlayerStateChanged","state":4,"subState":0}, since putting a null
     * value removes the key.
     */
    override fun onPlayerStateChanged(state: Int, subState: Int, errorMsg: String?) {
        // state 4: playback completed
        if (state == 4) {
            mVideoPlayCompletion = true
        }
        if (callbackMethod != null && callbackGameObjectName != null) {
            val infoJSONObj = JSONObject()
            // A failed put is only printed, so a partial object is still sent.
            try {
                infoJSONObj.put("callbackMethod", "onPlayerStateChanged")
                infoJSONObj.put("state", state)
                infoJSONObj.put("subState", subState)
                infoJSONObj.put("msg", errorMsg)
            } catch (th: Throwable) {
                th.printStackTrace()
            }
            NativeBridge.sendMessage(callbackGameObjectName!!, callbackMethod!!, infoJSONObj.toString())
        }
    }

    override fun onLoadStateChanged(loadState: Int) {
        // Do nothing here
    }

    override fun onVideoSizeChanged(width: Int, height: Int) {
        // Do nothing here
    }

    /**
     * Reports a form change under the callback name onTypeChange.
     */
    override fun onTypeChanged(type: Int) {
        if (callbackMethod != null && callbackGameObjectName != null) {
            val infoJSONObj = JSONObject()
            try {
                infoJSONObj.put("callbackMethod", "onTypeChange")
                infoJSONObj.put("type", type)
            } catch (th: Throwable) {
                th.printStackTrace()
            }
            NativeBridge.sendMessage(callbackGameObjectName!!, callbackMethod!!, infoJSONObj.toString())
        }
    }

    /**
     * The drag state is sent under the key action.
     */
    override fun onDrag(view: View?, state: Int) {
        if (callbackMethod != null && callbackGameObjectName != null) {
            val infoJSONObj = JSONObject()
            try {
                infoJSONObj.put("callbackMethod", "onDrag")
                infoJSONObj.put("action", state)
            } catch (th: Throwable) {
                th.printStackTrace()
            }
            NativeBridge.sendMessage(callbackGameObjectName!!, callbackMethod!!, infoJSONObj.toString())
        }
    }

    override fun onShow(formType: Int) {
        // Marks the start of the visible period that onDismiss measures.
        mFloatingShowTime = SystemClock.elapsedRealtime()
    }

    /**
     * Logs a video_player_close event, then tells the game the player closed.
     */
    override fun onDismiss(formType: Int, closeReason: Int) {
        // Seconds shown: shown at 10000 ms and dismissed at 25500 ms gives 15.5. If onShow never
        // ran, the start is 0 and the result is the whole uptime.
        val showTime = (SystemClock.elapsedRealtime() - mFloatingShowTime) / 1000f
        val duration = floatingPlayer?.duration?.toFloat() ?: 0f
        val currentTime = floatingPlayer?.time?.toFloat() ?: 0f
        // Clamped so a position past the duration never gives a negative remainder; duration 30
        // and time 12 give 18.
        val remainDuration = Math.max(0f, duration - currentTime)
        // form_type 0 maps to window and any other value maps to fullscreen.
        val event = EventTracker.newEvent("video_player_close")
            .put("form_type", if (formType == 0) "window" else "fullscreen")
            .put("video_url", url)
            .put("current_duration", currentTime)
            .put("remain_duration", remainDuration)
            .put("total_duration", showTime)
            .put("if_finish", if (mVideoPlayCompletion) 1 else 0)
        // Common params are added after the event fields, so a common key with the same name
        // overwrites that field.
        event.params.putAll(EventTracker.getCommonParams())
        val eventName = event.eventName
        val data = JSONObject(event.params)
        // the inject container is looked up lazily from the glue service
        if (EventTracker.injectContainer == null) {
            EventTracker.injectContainer =
                ModuleManager.getService(IPlayerGlueService::class.java)?.injectContainer
        }
        val injectContainer: IPlayerInjectContainer? = EventTracker.injectContainer
        // Nothing is logged if no container could be found.
        injectContainer?.sendLog(false, eventName, data)
        if (callbackMethod != null && callbackGameObjectName != null) {
            val infoJSONObj = JSONObject()
            try {
                infoJSONObj.put("callbackMethod", "onClose")
                // Any close reason other than 1 is reported as 0.
                infoJSONObj.put("close_reason", if (closeReason == 1) 1 else 0)
            } catch (th: Throwable) {
                th.printStackTrace()
            }
            NativeBridge.sendMessage(callbackGameObjectName!!, callbackMethod!!, infoJSONObj.toString())
        }
    }
}
