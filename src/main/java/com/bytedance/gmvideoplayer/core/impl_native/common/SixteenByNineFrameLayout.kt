/*
 * Measures itself to the largest 16:9 box that fits the given sizes and hands that box to its
 * children as exact specs.
 */
package com.bytedance.gmvideoplayer.core.impl_native.common

import android.content.Context
import android.widget.FrameLayout

/**
 * Takes the largest 16:9 box inside the space it is given, e.g. 1080x1920 gives 1080x607.
 */
class SixteenByNineFrameLayout(context: Context) : FrameLayout(context) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = MeasureSpec.getSize(widthMeasureSpec)
        var height = MeasureSpec.getSize(heightMeasureSpec)
        if (width > 0 && height > 0) {
            // Compares the two ratios without division: 2000x1000 gives 18000 > 16000, so width
            // becomes 1000*16/9 = 1777 and height stays 1000.
            if (width * 9 > height * 16) {
                width = height * 16 / 9
            } else {
                height = width * 9 / 16
            }
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            )
        } else {
            // A zero side on either axis leaves the parent's specs as they came.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
