package com.bytedance.ttgame.module.gamevideoplayer.impl.nativeplayer

import android.app.Activity
import gsdk.impl.gamevideoplayer.nativeplayer.NativeFloatingPlayer

internal class InitRunnable(
    private val activity: Activity,
    private val left: Int,
    private val top: Int,
    private val width: Int,
    private val height: Int,
    private val url: String
) : Runnable {

    override fun run() {
        // The old player is released before its reference is overwritten, so it is not left behind
        // unreleased.
        NativeVideoPlayerManager.floatingPlayer?.release()
        // The manager is passed four times, filling each listener role it implements.
        NativeVideoPlayerManager.floatingPlayer = NativeFloatingPlayer(
            activity,
            left, top, width, height,
            NativeVideoPlayerManager, NativeVideoPlayerManager, NativeVideoPlayerManager, NativeVideoPlayerManager
        )

        // Stored on the manager so the close event can report which video was shown.
        NativeVideoPlayerManager.url = url
        NativeVideoPlayerManager.floatingPlayer?.setUrl(url)
    }
}
