package com.bytedance.gmvideoplayer.core.impl_native.core

import android.content.Context
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.bytedance.gmvideoplayer.player.base.api.IPlayer
import com.bytedance.gmvideoplayer.player.multiprocess.main.LocalDemandPlayer

/**
 * The player in the player process and the one SurfaceView it draws on; the forms of the floating
 * player take turns holding that view.
 */
class VideoPlayer(private val context: Context, playerClass: Class<out IPlayer>) : SurfaceHolder.Callback {

    val player = LocalDemandPlayer(context, playerClass)

    private var surfaceView: SurfaceView? = null

    fun findOrCreateSurfaceView(): SurfaceView? {
        return surfaceView ?: SurfaceView(context).also {
            it.holder.addCallback(this)
            surfaceView = it
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        player.setSurface(holder.surface)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        player.setSurface(null)
    }

    fun release() {
        surfaceView?.holder?.removeCallback(this)
        player.release()
    }
}
