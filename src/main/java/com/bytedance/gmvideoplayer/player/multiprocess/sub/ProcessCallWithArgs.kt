/*
 * Wraps a string, an int and a string as a function that hands all three to an IPlayerCallback's
 * onEvent.
 */
package com.bytedance.gmvideoplayer.player.multiprocess.sub

import com.bytedance.gmvideoplayer.player.multiprocess.IPlayerCallback

internal class ProcessCallWithArgs(private val arg1: String, private val arg2: Int, private val arg3: String) :
    Function1<IPlayerCallback, Unit> {
    override fun invoke(p1: IPlayerCallback) {
        p1.onEvent(arg1, arg2, arg3)
    }
}
