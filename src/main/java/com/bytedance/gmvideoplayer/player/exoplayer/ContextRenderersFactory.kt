/*
 * Builds the renderers the player is created with. Each call to a returns a new two-element array:
 * the first element gets the audio listener and da.a, the second gets the video listener, and both
 * share the context, hf.a and the handler.
 */
package com.bytedance.gmvideoplayer.player.exoplayer

import android.content.Context
import android.os.Handler

import exoplayer.apk.reduction.gm.aq
import exoplayer.apk.reduction.gm.da
import exoplayer.apk.reduction.gm.dz
import exoplayer.apk.reduction.gm.ec
import exoplayer.apk.reduction.gm.fa
import exoplayer.apk.reduction.gm.fi
import exoplayer.apk.reduction.gm.fq
import exoplayer.apk.reduction.gm.fs
import exoplayer.apk.reduction.gm.hf
import exoplayer.apk.reduction.gm.iv

class ContextRenderersFactory(private val context: Context) : fs {

    override fun a(
        handler: Handler,
        videoListener: ec,
        audioListener: fi,
        textOutput: aq,
        metadataOutput: fq
    ): Array<dz> {
        // The text and metadata outputs are passed to neither element.
        return arrayOf(
            fa(context, hf.a, handler, audioListener, da.a),
            iv(context, hf.a, handler, videoListener)
        )
    }
}
