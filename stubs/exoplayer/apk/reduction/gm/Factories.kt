// Stand-in for the shrunk ExoPlayer copy: renderer and extractor factories, handing on to the served ExoPlayer 2.19.1.
package exoplayer.apk.reduction.gm

import android.content.Context
import android.os.Handler
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.audio.AudioCapabilities
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer
import com.google.android.exoplayer2.extractor.Extractor
import com.google.android.exoplayer2.extractor.ExtractorsFactory
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer

/** RenderersFactory */
interface fs : RenderersFactory {
    fun a(handler: Handler, videoListener: ec, audioListener: fi, textOutput: aq, metadataOutput: fq): Array<dz>

    override fun createRenderers(handler: Handler, videoListener: ec, audioListener: fi, textOutput: aq,
                                 metadataOutput: fq): Array<dz> =
        a(handler, videoListener, audioListener, textOutput, metadataOutput)
}

/** ExtractorsFactory */
interface kv : ExtractorsFactory {
    fun c(): Array<`is`>

    override fun createExtractors(): Array<`is`> = c()
}

/** MediaCodecAudioRenderer */
class fa(context: Context, selector: MediaCodecSelector, handler: Handler, listener: fi, capabilities: AudioCapabilities) :
    MediaCodecAudioRenderer(context, selector, handler, listener, capabilities)

/** MediaCodecVideoRenderer, joining within 5 s and telling of every 50 dropped frames */
class iv(context: Context, selector: MediaCodecSelector, handler: Handler, listener: ec) :
    MediaCodecVideoRenderer(context, selector, 5000, handler, listener, 50)

/** Mp4Extractor with its flags */
class jk(flags: Int) : Extractor by Mp4Extractor(flags)
