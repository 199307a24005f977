package com.bytedance.ttgame.module.gamevideoplayer.impl.nativeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.bytedance.gmvideoplayer.core.impl_native.floating.WindowPlayerView;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import host.Script;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp")
public class NativeVideoPlayerManagerTest {
    private static final String M = "com.bytedance.ttgame.module.gamevideoplayer.impl.nativeplayer.NativeVideoPlayerManager.INSTANCE.";
    private static final List<String> GAME_SDK = Arrays.asList(
            "glue = new host.GameGlueService(\"1128\")",
            "api = java.lang.Class.forName(\"com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerGlueService\")",
            "com.bytedance.ttgame.library.module_manager.ModuleManager.registerService(api, glue)");
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private Script script;

    @Before
    public void setUp() throws Exception {
        System.setOut(new PrintStream(out, true));
        script = new Script(System.out);
        // the manager is a singleton: each test starts without the activity of an earlier one
        ReflectionHelpers.setField(NativeVideoPlayerManager.INSTANCE, "unityActivity", null);
        script.run(GAME_SDK);
    }

    @After
    public void tearDown() throws Exception {
        script.run(Arrays.asList(M + "release()"));
        System.setOut(stdout);
        stdout.print(out);
    }

    private List<String> lines(String prefix) {
        return out.toString().lines().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
    }

    private static WindowPlayerView window() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View view = windows.getRootView(name);
            if (view instanceof WindowPlayerView) {
                return (WindowPlayerView) view;
            }
        }
        return null;
    }

    /** A finger at (100, 50) on the window moves by (dx, dy) on the screen; the window follows it. */
    private static void drag(int dx, int dy) {
        WindowPlayerView view = window();
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, at[0] + 100, at[1] + 50);
        touch(view, down, MotionEvent.ACTION_MOVE, at[0] + 100 + dx, at[1] + 50 + dy);
        touch(view, down, MotionEvent.ACTION_UP, at[0] + 100 + dx, at[1] + 50 + dy);
        Script.idle();
    }

    private static void touch(View view, long down, int action, int screenX, int screenY) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, screenX, screenY, 0);
        event.offsetLocation(100 - screenX, 50 - screenY);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void playsInAFloatingWindowThroughTheStart() throws Exception {
        script.run(Arrays.asList(
                M + "setGameInfo(\"s1\", \"r42\")",
                M + "init(\"VideoPlayer\", \"OnNativeEvent\", \"src/test/resources/media/clip_b.mp4\", 40, 60, 320, 180)",
                "wait 300",
                M + "getLocationArray()",
                M + "getDuration()",
                M + "getTime()"));
        drag(50, 20);
        script.run(Arrays.asList(
                M + "getLocationArray()",
                M + "showFullscreen()",
                M + "getLocationArray()",
                M + "showFloating()",
                M + "getLocationArray()",
                M + "close()"));
    }
}
