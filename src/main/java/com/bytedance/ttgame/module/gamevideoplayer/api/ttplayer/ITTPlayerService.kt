package com.bytedance.ttgame.module.gamevideoplayer.api.ttplayer

/**
 * Handed in by the game SDK. preloadServiceClass is the game's PreloadService class; any other
 * value means the game has none.
 */
interface ITTPlayerService {
    val preloadServiceClass: Any?
}
