/*
 * Checks how the native video player manager sets up preloading in the player process through
 * NativePreloader. Before each test, the manager's one-time setup flag, its activity, the proxy
 * services and the host recorders are reset. Then the game SDK services are bound and registered.
 * The first test shows that two inits start the preload service once and that each task's callback
 * gets its own key. The second shows that calls made before the connection return empty values and
 * are replayed in order once it is up.
 */
package gsdk.impl.gamevideoplayer.nativeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bytedance.gmvideoplayer.core.impl.PreloadProxyManager;
import com.bytedance.gmvideoplayer.player.base.preload.PreloadService;
import com.bytedance.gmvideoplayer.player.base.preload.PreloadTaskCallback;
import com.bytedance.ttgame.module.gamevideoplayer.impl.nativeplayer.NativeVideoPlayerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import host.GamePreloadService;
import host.JavaProxy;
import host.Script;

@RunWith(RobolectricTestRunner.class)
public class NativePreloaderTest {
    /**
     * Prefix for calls on the manager's singleton; the script text appends the method call to it.
     */
    private static final String M = "com.bytedance.ttgame.module.gamevideoplayer.impl.nativeplayer.NativeVideoPlayerManager.INSTANCE.";
    /**
     * Points the player at a clip in the test resources. The trailing numbers are passed to init
     * unchanged.
     */
    private static final String INIT = M + "init(\"VideoPlayer\", \"OnNativeEvent\", \"src/test/resources/media/clip_a.mp4\", 0, 0, 160, 90)";
    /**
     * Binds the player service, wraps the preload service in the host player service, and
     * registers it under the player service interface. Without this registration, init would find
     * no player service.
     */
    private static final List<String> GAME_SDK = Arrays.asList(
            "host.Services.bind(\"com.bytedance.gmvideoplayer.player.multiprocess.sub.PlayerService\")",
            "players = new host.GamePlayerService(\"host.GamePreloadService\")",
            "api = java.lang.Class.forName(\"com.bytedance.ttgame.module.gamevideoplayer.api.ttplayer.ITTPlayerService\")",
            "com.bytedance.ttgame.library.module_manager.ModuleManager.registerService(api, players)");
    /**
     * Shared by the script and the assertions; setUp resets it so that only the test's own output
     * is read.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Script script;

    @Before
    public void setUp() throws Exception {
        script = new Script(new PrintStream(out, true));
        // preloading is set up once a process: each test is a new process
        ReflectionHelpers.setField(NativeVideoPlayerManager.INSTANCE, "isPreloadManagerSetup", false);
        ReflectionHelpers.setField(NativeVideoPlayerManager.INSTANCE, "unityActivity", null);
        ReflectionHelpers.<Map<?, ?>>getField(PreloadProxyManager.INSTANCE, "proxyServices").clear();
        GamePreloadService.started.clear();
        JavaProxy.heard.clear();
        // The SDK lines run on every setup because the registrations were cleared just above.
        script.run(GAME_SDK);
        out.reset();
    }

    @Test
    public void initSetsPreloadingUpOnceInThePlayerProcess() throws Exception {
        // INIT runs twice, and the wait lets the queued task registrations reach the player
        // process before the config values are read.
        script.run(Arrays.asList(INIT, INIT,
                "cls = java.lang.Class.forName(\"host.GamePreloadService\")",
                "s = gsdk.impl.gamevideoplayer.nativeplayer.NativePreloader.INSTANCE.createService(@context, cls, true)",
                "a = host.JavaProxy.of(\"com.bytedance.gmvideoplayer.player.base.preload.PreloadTaskCallback\")",
                "b = host.JavaProxy.of(\"com.bytedance.gmvideoplayer.player.base.preload.PreloadTaskCallback\")",
                "s.registerTask(\"clip_a\", a)", "s.registerTask(\"clip_b\", b)", "wait 100",
                "s.getConfigString(\"max_cache_size\")", "s.getConfigFloat(\"max_cache_age\")",
                M + "release()"));
        // One entry shows the preload service was started once, despite two inits and an explicit
        // createService.
        assertEquals(Arrays.asList("104857600/604800"), GamePreloadService.started);
        // Each callback proxy hears only its own key, in registration order, with a JSON body
        // marking the key as preloaded.
        assertEquals(Arrays.asList("onCallback[clip_a, {\"key\":\"clip_a\",\"preloaded\":true}]",
                "onCallback[clip_b, {\"key\":\"clip_b\",\"preloaded\":true}]"), JavaProxy.heard);
        List<String> results = new ArrayList<>();
        // Keeps only results made of digits and dots, which here are the two config reads, and
        // drops the "= " prefix.
        out.toString().lines().filter(l -> l.matches("= [0-9.]+")).forEach(l -> results.add(l.substring(2)));
        // The same values come back as a string and as a float; the float prints with ".0".
        assertEquals(Arrays.asList("104857600", "604800.0"), results);
    }

    /** Calls made before the player process answers wait, then reach it in order; each reply goes to its own callback. */
    @Test
    public void callsBeforeTheConnectionAreReplayed() throws Exception {
        script.call(INIT);
        PreloadService service = NativePreloader.INSTANCE.createService(script.activity, GamePreloadService.class, true);
        List<String> replies = new ArrayList<>();
        service.registerTask("clip_a", callback("first", replies));
        service.registerTask("clip_b", callback("second", replies));
        // Before the connection, config reads return null and 0, and the preload service has not
        // started yet.
        assertNull(service.getConfigString("max_cache_size"));
        assertEquals(0f, service.getConfigFloat("max_cache_age"), 0);
        assertEquals(0, GamePreloadService.started.size());

        Script.waitFor(100);
        // After 100 ms, the service has started and both registrations reached it in order, each
        // reply going to the callback that was passed with its key.
        assertEquals(Arrays.asList("104857600/604800"), GamePreloadService.started);
        assertEquals(Arrays.asList("first clip_a", "second clip_b"), replies);
        assertEquals("104857600", service.getConfigString("max_cache_size"));
        script.run(Arrays.asList(M + "release()"));
    }

    /**
     * Records which callback answered, and for which key, so the test can tell the two callbacks
     * apart. The code variant adds the number after the key.
     */
    private static PreloadTaskCallback callback(String name, List<String> replies) {
        return new PreloadTaskCallback() {
            @Override
            public void onCallback(String key, String json) {
                replies.add(name + " " + key);
            }

            @Override
            public void onCallbackWithCode(String key, int code, String json) {
                replies.add(name + " " + key + " " + code);
            }
        };
    }
}
