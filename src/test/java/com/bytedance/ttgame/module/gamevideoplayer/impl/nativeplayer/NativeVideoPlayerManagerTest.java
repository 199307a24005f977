/*
 * Runs NativeVideoPlayerManager, the singleton the game calls, on a 640 by 360 screen, and checks
 * what it returns, what it sends to Unity and what it logs. Standard output is copied into a
 * buffer: results() reads the "= value" lines the script prints, toUnity() reads the lines sent to
 * the game object VideoPlayer's OnNativeEvent, and lines("sendLog ...") reads the SDK's logs.
 * setUp clears the manager's activity and registers a glue service; tearDown releases the manager.
 * window() and drag() find the floating window among the window manager's root views and move it
 * with touch events.
 */
package com.bytedance.ttgame.module.gamevideoplayer.impl.nativeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import com.bytedance.gmvideoplayer.core.impl_native.floating.MaskView;
import com.bytedance.gmvideoplayer.core.impl_native.floating.WindowPlayerView;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import host.Script;

/** The screen is 640x360, a phone on its side. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp")
public class NativeVideoPlayerManagerTest {
    /**
     * Prefix that turns a script line into a call on the manager's single instance.
     */
    static final String M = "com.bytedance.ttgame.module.gamevideoplayer.impl.nativeplayer.NativeVideoPlayerManager.INSTANCE.";
    static final String BIND = "host.Services.bind(\"com.bytedance.gmvideoplayer.player.multiprocess.sub.PlayerService\")";
    /**
     * The floating rectangle is left 40, top 60, width 320, height 180, so the first location read
     * is [40, 60, 360, 240].
     */
    static final String INIT = M + "init(\"VideoPlayer\", \"OnNativeEvent\", \"src/test/resources/media/clip_b.mp4\", 40, 60, 320, 180)";
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private Script script;

    @Before
    public void setUp() throws Exception {
        // what the start and Unity print goes on to the console as well
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                stdout.write(b);
            }
        }, true));
        // Built after the copy is in place, so what the script prints lands in the buffer.
        script = new Script(System.out);
        // the manager is one for the process: no activity of an earlier test
        ReflectionHelpers.setField(NativeVideoPlayerManager.INSTANCE, "unityActivity", null);
        // The glue service's app id is the "1128" that the close log must carry.
        script.run(Arrays.asList(
                "glue = new host.GameGlueService(\"1128\")",
                "glueApi = java.lang.Class.forName(\"com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerGlueService\")",
                "com.bytedance.ttgame.library.module_manager.ModuleManager.registerService(glueApi, glue)"));
        // Drops the setup output, so each test reads only its own lines.
        out.reset();
    }

    @After
    public void tearDown() throws Exception {
        // Releasing after each test keeps a window from being left for window() to find in the
        // next one.
        script.run(Arrays.asList(M + "release()"));
        System.setOut(stdout);
    }

    private List<String> lines(String prefix) {
        return out.toString().lines().filter(l -> l.startsWith(prefix)).map(l -> l.substring(prefix.length()))
                .collect(Collectors.toList());
    }

    private List<String> results() {
        return lines("= ");
    }

    private List<String> toUnity() {
        return lines("UnitySendMessage VideoPlayer OnNativeEvent ");
    }

    /**
     * The first root view that is the floating window; null once it is gone.
     */
    private static WindowPlayerView window() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            if (windows.getRootView(name) instanceof WindowPlayerView) {
                return (WindowPlayerView) windows.getRootView(name);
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
        // The finger starts at (100, 50) inside the window, given in screen coordinates.
        touch(view, down, MotionEvent.ACTION_DOWN, at[0] + 100, at[1] + 50);
        touch(view, down, MotionEvent.ACTION_MOVE, at[0] + 100 + dx, at[1] + 50 + dy);
        touch(view, down, MotionEvent.ACTION_UP, at[0] + 100 + dx, at[1] + 50 + dy);
        // Lets the window's move take effect before the position is read.
        Script.idle();
    }

    private static void touch(View view, long down, int action, int screenX, int screenY) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, screenX, screenY, 0);
        // The event's own location goes back to (100, 50) in the view, while its raw position
        // stays on the screen; after a move of dx 50 the raw x is 50 further on and the local x is
        // still 100.
        event.offsetLocation(100 - screenX, 50 - screenY);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Waits (at most 10 s) until Unity has been sent message. */
    private void awaitSent(String message) throws InterruptedException {
        // Polls up to 10 s, then fails with every message sent.
        for (int i = 0; i < 50 && !toUnity().contains(message); i++) {
            Script.waitFor(200);
        }
        assertTrue(toUnity() + " has " + message, toUnity().contains(message));
    }

    @Test
    public void playsInAFloatingWindowThroughTheStart() throws Exception {
        script.run(Arrays.asList(BIND, INIT));
        // Queries wait for state 2.
        awaitSent(state(2));
        // Only what comes after this point is counted.
        out.reset();
        script.run(Arrays.asList(M + "getLocationArray()", "thread " + M + "getDuration()",
                M + "pause()", "wait 100", "thread " + M + "getTime()", "wait 200", "thread " + M + "getTime()",
                M + "seekTo(0.5)", M + "setVolume(0.5f)", M + "setSpeed(2.0f)", "wait 100",
                "thread " + M + "getTime()", "thread " + M + "getCurrentVolume()"));
        script.run(Arrays.asList(M + "play()", "wait 300", "thread " + M + "getTime()"));
        drag(50, 20);
        script.run(Arrays.asList(M + "getLocationArray()", M + "showFullscreen()", M + "getLocationArray()",
                M + "showFloating()", M + "getLocationArray()"));
        List<String> results = results();
        // Two locations, duration, two paused times, volume, speed's seek result, time and three
        // more locations: ten values in all.
        assertEquals(results.toString(), 10, results.size());
        assertEquals("[40, 60, 360, 240]", results.get(0));
        assertEquals("2.0", results.get(1));
        // Two times read 200 ms apart while paused are equal.
        assertEquals("paused", results.get(2), results.get(3));
        assertEquals("0.5", results.get(4));
        assertEquals("0.5", results.get(5));
        // Set to 0.5 and played for 300 ms, so the time is past 0.5.
        assertTrue("plays on from the seek: " + results.get(6), Double.parseDouble(results.get(6)) > 0.5);
        // The drag of (50, 20) moves the window from 40, 60 to 90, 80.
        assertEquals("[90, 80, 410, 260]", results.get(7));
        // Fullscreen covers the whole 640 by 360 screen.
        assertEquals("[0, 0, 640, 360]", results.get(8));
        // Back in the window, the dragged position holds.
        assertEquals("[90, 80, 410, 260]", results.get(9));
        // In order: state 3 after the pause and 2 after play, the drag's down and up as actions 1
        // and 3 with no move in between, then type 1 for fullscreen and 0 for the window.
        assertEquals(Arrays.asList(state(3), state(2), "{\"callbackMethod\":\"onDrag\",\"action\":1}",
                "{\"callbackMethod\":\"onDrag\",\"action\":3}", "{\"callbackMethod\":\"onTypeChange\",\"type\":1}",
                "{\"callbackMethod\":\"onTypeChange\",\"type\":0}"), toUnity());

        // after release the game hears nothing more, though the clip had less than a second left
        script.run(Arrays.asList(M + "release()", "wait 1000"));
        // Still the six messages from before the release.
        assertEquals(6, toUnity().size());
        assertNull(window());
    }

    private static String state(int state) {
        return "{\"callbackMethod\":\"onPlayerStateChanged\",\"state\":" + state + ",\"subState\":0,\"msg\":\"\"}";
    }

    /** The window goes as far as the screen's edges and no further; a move past the left or top edge is dropped. */
    @Test
    public void aDragStaysOnTheScreen() throws Exception {
        // No service is bound, since only the window moves.
        script.run(Arrays.asList(INIT));
        // The window stops at the right and bottom edges: 640 − 320 = 320 and 360 − 180 = 180.
        drag(1000, 1000);
        // The move past the left and top edges is dropped, so it stays at 320, 180.
        drag(-1000, -1000);
        drag(-100, -30);
        script.run(Arrays.asList(M + "getLocationArray()"));
        // The last drag of (−100, −30) from 320, 180 gives 220, 150, and with the 320 by 180 size,
        // [220, 150, 540, 330].
        assertEquals(Arrays.asList("[220, 150, 540, 330]"), results());
    }

    /** The window closes with onClose and the game SDK's log, which carries the game's info and where playback stood. */
    @Test
    public void closeReportsToTheGameAndItsSdk() throws Exception {
        // The game info is set before init; the clip plays fullscreen for 800 ms before the close.
        script.run(Arrays.asList(BIND, M + "setGameInfo(\"s1\", \"r42\")", INIT, M + "showFullscreen()", "wait 800", M + "close()",
                M + "getLocationArray()"));
        assertNull(window());
        // After close nothing shows, so the location is all zeros.
        assertEquals("[0, 0, 0, 0]", results().get(results().size() - 1));
        assertEquals("{\"callbackMethod\":\"onClose\",\"close_reason\":0}", toUnity().get(toUnity().size() - 1));
        List<String> logs = lines("sendLog video_player_close ");
        // Exactly one close log.
        assertEquals(1, logs.size());
        JSONObject log = new JSONObject(logs.get(0));
        assertEquals("1128", log.getString("app_id"));
        assertEquals("s1", log.getString("server_id"));
        assertEquals("r42", log.getString("role_id"));
        assertEquals("fullscreen", log.getString("form_type"));
        assertEquals("src/test/resources/media/clip_b.mp4", log.getString("video_url"));
        // Closed after 800 ms of a 2.0 s clip, so playback had not finished.
        assertEquals(0, log.getInt("if_finish"));
        // Played plus remaining time adds up to the clip's 2.0 s, within 0.01.
        assertEquals(2.0, log.getDouble("current_duration") + log.getDouble("remain_duration"), 0.01);
    }

    /** The window goes and comes back before the video's size is known; the size then uncovers the video. */
    @Test
    public void theVideoSizeTakesEveryMaskOff() throws Exception {
        // With no service bound, no size comes from the player; the test passes one to the window
        // itself after it has gone to fullscreen and back.
        script.run(Arrays.asList(INIT, M + "showFullscreen()", M + "showFloating()"));
        WindowPlayerView view = window();
        view.onVideoSizeChanged(160, 90);
        // The window's first child holds the video; no mask may be left on it.
        ViewGroup container = (ViewGroup) view.getChildAt(0);
        for (int i = 0; i < container.getChildCount(); i++) {
            assertFalse("child " + i, container.getChildAt(i) instanceof MaskView);
        }
    }

    @Test
    public void anInitBeforeTheActivityDoesNothing() throws Exception {
        // With no current activity, init has nothing to show a window in.
        UnityPlayer.currentActivity = null;
        script.run(Arrays.asList(INIT, M + "getLocationArray()", M + "play()"));
        assertNull(window());
        // The location is all zeros, and play sends nothing to Unity.
        assertEquals(Arrays.asList("[0, 0, 0, 0]"), results());
        assertTrue(toUnity().isEmpty());
    }
}
