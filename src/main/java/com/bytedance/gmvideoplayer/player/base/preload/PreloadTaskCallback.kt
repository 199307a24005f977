/*
 * Receives the preload service's reply for a key passed to registerTask, with or without a code.
 */
package com.bytedance.gmvideoplayer.player.base.preload

interface PreloadTaskCallback {
    fun onCallback(key: String, json: String?)

    fun onCallbackWithCode(key: String, code: Int, json: String?)
}
