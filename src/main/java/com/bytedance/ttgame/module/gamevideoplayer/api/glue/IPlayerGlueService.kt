package com.bytedance.ttgame.module.gamevideoplayer.api.glue

/**
 * Handed in by the game SDK that loads this module, through its ModuleManager.
 */
interface IPlayerGlueService {
    /**
     * The game's info, kept by the game SDK; setGameInfo writes the server and role into it.
     */
    val gameInfo: PlayerGameInfo?

    val injectContainer: IPlayerInjectContainer?
}
