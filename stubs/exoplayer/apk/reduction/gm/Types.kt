// Stand-in for the shrunk ExoPlayer copy (renamed classes): its types are the served ExoPlayer 2.19.1's own.
package exoplayer.apk.reduction.gm

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Renderer
import com.google.android.exoplayer2.audio.AudioCapabilities
import com.google.android.exoplayer2.audio.AudioRendererEventListener
import com.google.android.exoplayer2.extractor.Extractor
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector
import com.google.android.exoplayer2.metadata.MetadataOutput
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.text.TextOutput
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoRendererEventListener

typealias dz = Renderer
typealias ec = VideoRendererEventListener
typealias fi = AudioRendererEventListener
typealias aq = TextOutput
typealias fq = MetadataOutput
typealias `is` = Extractor
typealias id = DefaultMediaSourceFactory
typealias ei = ExoPlaybackException

/** MediaCodecSelector.DEFAULT */
object hf {
    @JvmField
    val a: MediaCodecSelector = MediaCodecSelector.DEFAULT
}

/** the default audio capabilities */
object da {
    @JvmField
    val a: AudioCapabilities = AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES
}

/** Util */
object bv {
    /** microseconds to milliseconds */
    fun b(timeUs: Long): Long = Util.usToMs(timeUs)
}
