/*
 * Callback for floating show and dismiss events, with the integer type codes TYPE_SHOW,
 * TYPE_DISMISS and TYPE_CLOSE.
 */
package com.bytedance.gmvideoplayer.core.impl_native.floating

interface VisibleListener {
    fun onShow(type: Int)

    fun onDismiss(type: Int, reason: Int)
    companion object {
        const val TYPE_SHOW = 0
        const val TYPE_DISMISS = 1
        const val TYPE_CLOSE = 3
    }
}
