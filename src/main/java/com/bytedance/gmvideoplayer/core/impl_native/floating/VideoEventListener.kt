package com.bytedance.gmvideoplayer.core.impl_native.floating

interface VideoEventListener {
    /**
     * The player switched forms: 0 window, 1 fullscreen.
     */
    fun onTypeChanged(type: Int)
}
