package host;

import com.bytedance.ttgame.module.gamevideoplayer.api.ttplayer.ITTPlayerService;

/**
 * The game SDK's player service, as the game SDK registers it with its ModuleManager: it names the
 * game's preload service class.
 */
public class GamePlayerService implements ITTPlayerService {
    private final Class<?> preloadServiceClass;

    public GamePlayerService(String preloadServiceClass) throws ClassNotFoundException {
        this.preloadServiceClass = Class.forName(preloadServiceClass);
    }

    @Override
    public Object getPreloadServiceClass() {
        return preloadServiceClass;
    }
}
