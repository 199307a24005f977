package com.bytedance.gmvideoplayer.core.impl_native.floating

import android.content.Context
import android.graphics.Color
import android.view.View

/**
 * Covers the surface until the video's size is known.
 */
class MaskView(context: Context) : View(context) {
    init {
        setBackgroundColor(Color.BLACK)
    }
}
