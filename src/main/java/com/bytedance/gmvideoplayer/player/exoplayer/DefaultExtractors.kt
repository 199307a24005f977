/*
 * A singleton whose c returns a new one-element array holding jk(0) on each call.
 */
package com.bytedance.gmvideoplayer.player.exoplayer

import exoplayer.apk.reduction.gm.`is`
import exoplayer.apk.reduction.gm.jk
import exoplayer.apk.reduction.gm.kv

object DefaultExtractors : kv {

    override fun c(): Array<`is`> {
        return arrayOf(jk(0))
    }
}
