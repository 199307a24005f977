// Stand-in for the shrunk ExoPlayer copy: timeline, media item and playback-state records over the served ExoPlayer 2.19.1.
package exoplayer.apk.reduction.gm

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Timeline

/** Timeline */
class cx(private val timeline: Timeline) {
    /** Timeline.Window: r the duration in microseconds, g the media item */
    class Window {
        internal val window = Timeline.Window()

        val r: Long
            get() = window.durationUs

        val g: ky?
            get() = ky(window.mediaItem)
    }

    /** Timeline.Period */
    class Period {
        internal val period = Timeline.Period()

        /** the duration of an ad, in microseconds */
        fun a(adGroupIndex: Int, adIndexInAdGroup: Int): Long = period.getAdDurationUs(adGroupIndex, adIndexInAdGroup)
    }

    /** isEmpty */
    fun c(): Boolean = timeline.isEmpty

    /** the number of windows */
    fun a(): Int = timeline.windowCount

    /** fills window with the window at index */
    fun a(index: Int, window: Window, defaultPositionProjectionUs: Long): Window {
        timeline.getWindow(index, window.window, defaultPositionProjectionUs)
        return window
    }

    /** fills period with the period of uid */
    fun a(uid: Any?, period: Period): Period {
        timeline.getPeriodByUid(uid!!, period.period)
        return period
    }
}

/** MediaItem */
class ky(internal val item: MediaItem) {
    companion object {
        /** MediaItem.fromUri */
        fun a(uri: String): ky = ky(MediaItem.fromUri(uri))
    }
}

/** PlaybackParameters: a the speed, c the pitch */
data class hv(val a: Float, val c: Float)

/** MediaPeriodId: a the period uid, b the ad group, c the ad in the group */
class j(val a: Any?, val b: Int, val c: Int)

/** PlaybackInfo: b the timeline, c the playing period, n the playback suppression reason, o the parameters */
class hh(val b: cx, val c: j, val n: Int, val o: hv) {
    /** a copy with other playback parameters */
    fun a(parameters: hv): hh = hh(b, c, n, parameters)
}
