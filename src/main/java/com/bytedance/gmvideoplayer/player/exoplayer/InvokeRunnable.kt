/*
 * Wraps a lambda as a Runnable so runInMain can post it to a Handler.
 */
package com.bytedance.gmvideoplayer.player.exoplayer

class InvokeRunnable(private val action: () -> Unit) : Runnable {

    override fun run() {
        action.invoke()
    }
}
