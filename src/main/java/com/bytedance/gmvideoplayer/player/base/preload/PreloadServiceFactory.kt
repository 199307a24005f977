package com.bytedance.gmvideoplayer.player.base.preload

/**
 * Creates the game's preload service from its class; the game may set another factory.
 */
fun interface PreloadServiceFactory {
    fun create(clazz: Class<out PreloadService>): PreloadService

    companion object {
        @JvmStatic
        var factory: PreloadServiceFactory = PreloadServiceFactory { it.getConstructor().newInstance() }
    }
}
