/*
 * Checks that a PreloadServiceClient reaches the game's PreloadService through the player
 * service's binder. The client is built with the service class, then init passes the cache limits
 * and two tasks are registered, each with its own callback. The game service replies to each task
 * twice; only the reply with a code reaches the callback, and the one to the right callback.
 * Config getters return the game service's values.
 */
package com.bytedance.gmvideoplayer.player.multiprocess;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bytedance.gmvideoplayer.player.base.preload.PreloadCallback;
import com.bytedance.gmvideoplayer.player.base.preload.PreloadService;
import com.bytedance.gmvideoplayer.player.base.preload.PreloadTaskCallback;
import com.bytedance.gmvideoplayer.player.multiprocess.main.PreloadServiceClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Script;
import host.Services;

@RunWith(RobolectricTestRunner.class)
public class PreloadRemoteTest {
    /** The game's preload service: answers each task twice, with and without a code. */
    public static class GamePreloadService implements PreloadService {
        /**
         * Each preload call records its callback's limits as size/age.
         */
        static final List<String> started = new ArrayList<>();

        @Override
        public void preload(Context context, PreloadCallback callback) {
            started.add(callback.getMaxCacheSize() + "/" + callback.getMaxCacheAge());
        }

        @Override
        public void registerTask(String key, PreloadTaskCallback callback) {
            // Two replies per task, first with a code and then without, so the test can tell which
            // one gets through.
            callback.onCallbackWithCode(key, 200, "{\"task\":\"" + key + "\"}");
            callback.onCallback(key, "again");
        }

        @Override
        public String getConfigString(String key) {
            return "value of " + key;
        }

        @Override
        public float getConfigFloat(String key) {
            return 0.75f;
        }

        @Override
        public void destroy() {
        }
    }

    @Test
    public void taskRepliesReachTheirOwnCallbackOnceThroughTheBinder() throws Exception {
        Script script = new Script(System.out);
        // the player process, as the manifest has it: each call to the service through a Parcel
        Services.bind("com.bytedance.gmvideoplayer.player.multiprocess.sub.PlayerService");
        // The client is given the game's class, not an instance.
        PreloadServiceClient client = new PreloadServiceClient(script.activity, GamePreloadService.class);
        List<String> replies = new ArrayList<>();
        // Two callbacks, told apart by name in each reply they record.
        PreloadTaskCallback[] callbacks = new PreloadTaskCallback[2];
        for (int i = 0; i < 2; i++) {
            String name = "callback " + i;
            callbacks[i] = new PreloadTaskCallback() {
                @Override
                public void onCallback(String key, String json) {
                    replies.add(name + " " + key + " " + json);
                }

                @Override
                public void onCallbackWithCode(String key, int code, String json) {
                    replies.add(name + " " + key + " " + code + " " + json);
                }
            };
        }
        // These limits must arrive unchanged, as 104857600/604800.
        client.init(script.activity, new PreloadCallback(null, 104857600, 604800));
        client.registerTask("a", callbacks[0]);
        client.registerTask("b", callbacks[1]);
        // Gives the replies 100 ms to come back through the binder.
        Script.waitFor(100);

        assertEquals(Arrays.asList("104857600/604800"), GamePreloadService.started);
        // Each task's reply with a code reached its own callback, and the later "again" reply
        // reached neither.
        assertEquals(Arrays.asList("callback 0 a 200 {\"task\":\"a\"}", "callback 1 b 200 {\"task\":\"b\"}"), replies);
        assertEquals("value of x", client.getConfigString("x"));
        // The float comes back as 0.75 to within 0.
        assertEquals(0.75f, client.getConfigFloat("x"), 0);
    }
}
