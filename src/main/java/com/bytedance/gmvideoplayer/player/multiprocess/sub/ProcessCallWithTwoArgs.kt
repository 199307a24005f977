/*
 * Holds two strings and, when invoked with an IPlayerCallback, passes them in the same order to
 * its onMessage method.
 */
package com.bytedance.gmvideoplayer.player.multiprocess.sub

import com.bytedance.gmvideoplayer.player.multiprocess.IPlayerCallback

internal class ProcessCallWithTwoArgs(private val arg1: String, private val arg2: String) :
    Function1<IPlayerCallback, Unit> {
    override fun invoke(p1: IPlayerCallback) {
        p1.onMessage(arg1, arg2)
    }
}
