package com.bytedance.gmvideoplayer.core.common

/**
 * The player now showing in this process, as seen by the player info binder.
 */
object CurrentPlayer {
    interface Player {
        fun getTitle(): String?
        fun getUrl(): String?
        fun getCoverUrl(): String?
        fun getDuration(): String?
        fun getPosition(): Int
        fun isAutoPlay(): Boolean
        fun getTags(): List<String>?
        fun getPlaylist(): List<String>?
    }

    @Volatile
    private var player: Player? = null

    fun isReady(): Boolean = player != null

    fun getPlayer(): Player? = player

    fun setPlayer(player: Player?) {
        this.player = player
    }
}
