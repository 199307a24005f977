/*
 * Callback a floating view fires with DRAG_START or DRAG_END around a drag.
 */
package com.bytedance.gmvideoplayer.core.impl_native.floating

import android.view.View

interface DragListener {
    fun onDrag(view: View?, state: Int)

    companion object {
        const val DRAG_START = 1
        const val DRAG_END = 3
    }
}
