/*
 * Answers questions about the current player and reads CurrentPlayer again on every call;
 * ServiceConnector puts an instance in its bind intent to PlayerService. When the current player
 * is a PlayerService.ServicePlayer, each getter returns a fixed value (empty string, 0, true or
 * null) without querying that player; otherwise it forwards to the player.
 */
package com.bytedance.gmvideoplayer.player.multiprocess.main

import com.bytedance.gmvideoplayer.core.common.CurrentPlayer
import com.bytedance.gmvideoplayer.player.multiprocess.IPlayerInfo
import com.bytedance.gmvideoplayer.player.multiprocess.sub.PlayerService

class PlayerInfoProvider : IPlayerInfo.PlayerInfoSource() {
    override fun isReady(): Boolean = CurrentPlayer.isReady()

    override fun getTitle(): String? =
        if (CurrentPlayer.getPlayer() is PlayerService.ServicePlayer) "" else CurrentPlayer.getPlayer()?.getTitle()

    override fun getUrl(): String? =
        if (CurrentPlayer.getPlayer() is PlayerService.ServicePlayer) "" else CurrentPlayer.getPlayer()?.getUrl()

    override fun getCoverUrl(): String? =
        if (CurrentPlayer.getPlayer() is PlayerService.ServicePlayer) "" else CurrentPlayer.getPlayer()?.getCoverUrl()

    override fun getDuration(): String? =
        if (CurrentPlayer.getPlayer() is PlayerService.ServicePlayer) "" else CurrentPlayer.getPlayer()?.getDuration()

    /**
     * With no player set, ?: 0 yields 0, the same value as the service-player branch.
     */
    override fun getPosition(): Int =
        if (CurrentPlayer.getPlayer() is PlayerService.ServicePlayer) 0 else CurrentPlayer.getPlayer()?.getPosition() ?: 0

    /**
     * A missing player and a service player both give true, so only a local player can answer
     * false.
     */
    override fun isAutoPlay(): Boolean =
        if (CurrentPlayer.getPlayer() is PlayerService.ServicePlayer) true else CurrentPlayer.getPlayer()?.isAutoPlay() ?: true

    override fun getTags(): List<String>? =
        if (CurrentPlayer.getPlayer() is PlayerService.ServicePlayer) null else CurrentPlayer.getPlayer()?.getTags()

    override fun getPlaylist(): List<String>? =
        if (CurrentPlayer.getPlayer() is PlayerService.ServicePlayer) null else CurrentPlayer.getPlayer()?.getPlaylist()
}
