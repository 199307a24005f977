/*
 * Binds to PlayerService with BIND_AUTO_CREATE, passes a PlayerInfoProvider binder in the intent's
 * "binders" bundle, and turns the returned binder into a MultiProcessService. On each connection
 * the action given to bind runs through RemoteCalls.execute, and the service is then stored for
 * getBoundService. The stored service is cleared on binder death or on disconnection, and
 * disconnection also runs the setDisconnectAction action.
 */
package com.bytedance.gmvideoplayer.player.multiprocess.main

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import com.bytedance.gmvideoplayer.core.common.Logger
import com.bytedance.gmvideoplayer.player.multiprocess.MultiProcessService
import com.bytedance.gmvideoplayer.player.multiprocess.sub.PlayerService
import com.bytedance.gmvideoplayer.player.multiprocess.utils.RemoteCalls

class ServiceConnector(private val context: Context) {
    private var onConnected: ((MultiProcessService) -> Unit)? = null
    private var onDisconnected: (() -> Unit)? = null
    private var service: MultiProcessService? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val multiProcessService = MultiProcessService.PlayerServiceStub.asInterface(binder)

            // The action runs before service is assigned, so getBoundService called from inside it
            // does not yet return this connection.
            onConnected?.run {
                RemoteCalls.execute(multiProcessService) {
                    this@run(multiProcessService)
                }
            }
            service = multiProcessService
            
            binder?.apply {
                try {
                    // linkToDeath throws if the remote process has already died; that failure is
                    // only printed.
                    linkToDeath(object: IBinder.DeathRecipient {
                        override fun binderDied() {
                            service = null
                        }
                    }, 0)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
            
            onDisconnected?.invoke()
        }
    }

    fun bind(action: (MultiProcessService) -> Unit) {
        // Only one action is kept; a later bind replaces it, and it runs again each time the
        // service reconnects.
        onConnected = action

        val intent = Intent(context, PlayerService::class.java).apply {
            putExtra("binders", Bundle().apply {
                putBinder("common_service", PlayerInfoProvider())
            })
        }
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    fun getBoundService(): MultiProcessService? =
        service

    fun unbind() {
        // Unbinding a connection that was never bound throws; the exception is logged instead.
        try {
            context.unbindService(connection)
        } catch (e: Exception) {
            Logger.error(TAG, "disconnect exception", e)
        }
    }

    fun setDisconnectAction(action: () -> Unit) {
        this.onDisconnected = action
    }

    companion object {
        const val TAG = "ServiceConnector"
    }
}
