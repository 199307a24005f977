/*
 * Sends analytics events about the floating player through EventMonitor. Each event has a JSON
 * category built from fixed keys plus the URL last passed to setUrl. That URL is shared state held
 * in this singleton, so setUrl must run before a new video's events are sent; until then, events
 * carry the earlier or initial value. Only reportPageDismiss fills the metric argument, and only
 * reportProgressSlide fills the extra argument.
 */
package com.bytedance.gmvideoplayer.core.impl_native.floating

import com.bytedance.gmvideoplayer.core.common.monitor.EventMonitor
import org.json.JSONObject

object FloatingReporter {

    /**
     * Values for the formType parameter; WindowPlayerView sends FORM_WINDOW.
     */
    const val FORM_WINDOW = "window"
    const val FORM_FULLSCREEN = "fullscreen"

    private const val EVENT_PAGE_SHOW = "floating_page_show"
    private const val EVENT_PAGE_DISMISS = "floating_page_dismiss"
    private const val EVENT_WINDOW_CLICK = "floating_window_click"
    private const val EVENT_FULLSCREEN_CLICK = "floating_fullscreen_click"
    private const val EVENT_CLOSE_CLICK = "floating_close_click"
    private const val EVENT_PLAY_CLICK = "floating_play_click"
    private const val EVENT_PAUSE_CLICK = "floating_pause_click"
    private const val EVENT_PROGRESS_BAR_SLIDE = "floating_progress_bar_slide"

    private const val KEY_FORM_TYPE = "form_type"
    private const val KEY_REASON = "reason"
    private const val KEY_URL = "url"
    private const val KEY_STAY_DURATION = "stay_duration"
    private const val KEY_CURRENT_POSITION = "current_position"
    private const val KEY_REMAIN_DURATION = "remain_duration"
    private const val KEY_TOTAL_DURATION = "total_duration"

    private const val KEY_START_TIME = "start_time"
    private const val KEY_START_PROGRESS = "start_progress"
    private const val KEY_END_TIME = "end_time"
    private const val KEY_END_PROGRESS = "end_progress"

    /**
     * Read by every report method and changed only through setUrl.
     */
    private var currentUrl = ""

    fun reportPageShow(formType: String) {
        val category = JSONObject()
            .put(KEY_FORM_TYPE, formType)
            .put(KEY_URL, currentUrl)

        EventMonitor.reportEvent(EVENT_PAGE_SHOW, category, null, null)
    }

    fun reportPageDismiss(
            formType: String,
            reason: Int,
            stayDuration: Long,
            currentPosition: Double,
            totalDuration: Double
    ) {
        val category = JSONObject()
                .put(KEY_FORM_TYPE, formType)
                .put(KEY_REASON, reason)
                .put(KEY_URL, currentUrl)

        // Position and duration arrive as doubles and are multiplied by 1000 then truncated, while
        // stayDuration is sent unchanged. Example: total 12.5 and position 4.25 give
        // total_duration 12500, current_position 4250 and remain_duration 8250; a position past
        // the total gives a negative remain_duration.
        val metric = JSONObject()
                .put(KEY_STAY_DURATION, stayDuration)
                .put(KEY_TOTAL_DURATION, (totalDuration*1000).toLong())
                .put(KEY_CURRENT_POSITION, (currentPosition*1000).toLong())
                .put(KEY_REMAIN_DURATION, ((totalDuration - currentPosition)*1000).toLong())

        EventMonitor.reportEvent(EVENT_PAGE_DISMISS, category, metric, null)
    }

    fun reportWindowClick(){
        val category = JSONObject()
                .put(KEY_URL, currentUrl)
        EventMonitor.reportEvent(EVENT_WINDOW_CLICK, category, null, null)
    }

    fun reportFullscreenClick(){
        val category = JSONObject()
                .put(KEY_URL, currentUrl)
        EventMonitor.reportEvent(EVENT_FULLSCREEN_CLICK, category, null, null)
    }

    fun reportCloseClick(formType: String) {
        val category = JSONObject()
                .put(KEY_FORM_TYPE, formType)
                .put(KEY_URL, currentUrl)
        EventMonitor.reportEvent(EVENT_CLOSE_CLICK, category, null, null)
    }

    fun reportPlayClick(formType: String) {
        val category = JSONObject()
                .put(KEY_FORM_TYPE, formType)
                .put(KEY_URL, currentUrl)
        EventMonitor.reportEvent(EVENT_PLAY_CLICK, category, null, null)
    }

    fun reportPauseClick(formType: String) {
        val category = JSONObject()
                .put(KEY_FORM_TYPE, formType)
                .put(KEY_URL, currentUrl)
        EventMonitor.reportEvent(EVENT_PAUSE_CLICK, category, null, null)
    }

    fun reportProgressSlide(
            startTime: Double,
            startProgress: Int,
            endTime: Double,
            endProgress: Int,
            totalDuration: Double
    ) {
        val category = JSONObject()
                .put(KEY_URL, currentUrl)

        // Unlike the dismiss metrics, these times are sent as raw doubles with no scaling, in the
        // fourth argument of reportEvent.
        val extra = JSONObject()
                .put(KEY_START_TIME, startTime)
                .put(KEY_END_TIME, endTime)
                .put(KEY_START_PROGRESS, startProgress)
                .put(KEY_END_PROGRESS, endProgress)
                .put(KEY_TOTAL_DURATION, totalDuration)

        EventMonitor.reportEvent(
                EVENT_PROGRESS_BAR_SLIDE,
                category,
                null,
                extra
        )
    }

    /**
     * The value is shared by all later events until setUrl is called again.
     */
    fun setUrl(url: String) {
        currentUrl = url
    }
}
