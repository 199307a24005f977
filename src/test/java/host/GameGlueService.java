package host;

import com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerGlueService;
import com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerInjectContainer;
import com.bytedance.ttgame.module.gamevideoplayer.api.glue.PlayerGameInfo;

/**
 * The game SDK's glue service for the video player, as the game SDK registers it with its
 * ModuleManager: it keeps the game's info and prints each log it is sent.
 */
public class GameGlueService implements IPlayerGlueService {
    private final PlayerGameInfo gameInfo;

    public GameGlueService(String appId) {
        gameInfo = new PlayerGameInfo(appId);
    }

    @Override
    public PlayerGameInfo getGameInfo() {
        return gameInfo;
    }

    @Override
    public IPlayerInjectContainer getInjectContainer() {
        return (realTime, eventName, data) -> System.out.println("sendLog " + eventName + " " + data);
    }
}
