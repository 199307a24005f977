package host;

import android.content.Context;

import com.bytedance.gmvideoplayer.player.base.preload.PreloadCallback;
import com.bytedance.gmvideoplayer.player.base.preload.PreloadService;
import com.bytedance.gmvideoplayer.player.base.preload.PreloadTaskCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The game's preload service, which the player process creates by its name: it starts with the
 * cache limits it is given, answers each task once with its key, and gives those limits as its
 * settings.
 */
public class GamePreloadService implements PreloadService {
    /** Each start, as "size/age" (here the player process is this one, so a test can read it). */
    public static final List<String> started = Collections.synchronizedList(new ArrayList<>());
    private PreloadCallback cache;

    @Override
    public void preload(Context context, PreloadCallback callback) {
        cache = callback;
        started.add(callback.getMaxCacheSize() + "/" + callback.getMaxCacheAge());
    }

    @Override
    public void registerTask(String key, PreloadTaskCallback callback) {
        callback.onCallback(key, "{\"key\":\"" + key + "\",\"preloaded\":true}");
    }

    @Override
    public String getConfigString(String key) {
        return cache != null && "max_cache_size".equals(key) ? String.valueOf(cache.getMaxCacheSize()) : null;
    }

    @Override
    public float getConfigFloat(String key) {
        return cache != null && "max_cache_age".equals(key) ? cache.getMaxCacheAge() : 0f;
    }

    @Override
    public void destroy() {
    }
}
