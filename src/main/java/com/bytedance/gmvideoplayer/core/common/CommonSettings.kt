package com.bytedance.gmvideoplayer.core.common

import android.os.Bundle

/**
 * Settings shared by the game's process and the player process; the player process receives them
 * through MultiProcessService.syncCommonSettings.
 */
object CommonSettings {
    @Volatile
    var settings: Bundle? = null
}
