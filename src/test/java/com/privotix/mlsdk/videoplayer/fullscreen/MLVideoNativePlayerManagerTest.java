/*
 * Drives the fullscreen video player manager singleton through Script, which runs call lines given
 * as text and prints each message sent to Unity to standard output. The output is captured in a
 * buffer and polled until the expected callback text appears. The layout is found among the window
 * manager's root views, so the tests can check that showing, hiding and releasing add and remove
 * the window. Every test ends with a release, so no player or window stays behind for the next
 * test.
 */
package com.privotix.mlsdk.videoplayer.fullscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import host.Script;

@RunWith(RobolectricTestRunner.class)
public class MLVideoNativePlayerManagerTest {
    /**
     * Prefix that turns a method name into a call on the manager's singleton instance.
     */
    private static final String M = "com.privotix.mlsdk.videoplayer.fullscreen.MLVideoNativePlayerManager.INSTANCE.";
    private static final String CLIPS = "[\"src/test/resources/media/clip_a.mp4\", \"src/test/resources/media/clip_b.mp4\"]";
    /**
     * Prefix of a state-change callback. The tests append a number: 1 arrives with the first
     * frame, 3 after pause, 2 after play, and 4 after the second clip has played.
     */
    private static final String STATE = "\"callbackMethod\":\"onPlayerStateChanged\",\"state\":";

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream console;
    private Script script;

    @Before
    public void start() {
        console = System.out;
        System.setOut(new PrintStream(out, true));
        script = new Script(System.out);
    }

    @After
    public void end() throws Exception {
        script.run(Arrays.asList(M + "release()"));
        System.setOut(console);
    }

    @Test
    public void playsAPlaylistInAFullWindowThroughTheStart() throws Exception {
        // Waits for the first clip's first frame, which arrives after the window is shown and
        // playback starts.
        String got = until("onFirstFrameRendered", M + "initPlaylist(" + CLIPS + ", 0, 0, false, 0, \"VideoRoot\", \"OnVideo\")", M + "play()");
        // The state may already have arrived in the earlier output; then the empty text is
        // searched, which any string contains, so the wait ends at once.
        got += until(got.contains(STATE + 2) ? "" : STATE + 2);
        GMVideoNativeLayout layout = window();
        View decor = script.activity.getWindow().getDecorView();
        // The video window takes the whole size of the activity's decor view.
        assertEquals(decor.getWidth() + "x" + decor.getHeight(), layout.getWidth() + "x" + layout.getHeight());
        // The first clip is 160x90 and its size reaches Unity through the game object and method
        // given to initPlaylist.
        assertTrue(got, got.contains("UnitySendMessage VideoRoot OnVideo {\"callbackMethod\":\"onVideoSizeChanged\",\"width\":160,\"height\":90}"));
        assertTrue(got, got.contains("{\"callbackMethod\":\"onFirstFrameRendered\"}") && got.contains(STATE + 1));
        until(STATE + 3, M + "pause()");
        until(STATE + 2, M + "play()");
        // The second clip's 128x96 size and its own first frame show that the playlist moved on to
        // the next file.
        got = until(STATE + 4);
        assertTrue(got, got.contains("\"width\":128,\"height\":96") && got.contains("onFirstFrameRendered"));
        until(STATE + 2, M + "play()");
        until(STATE + 3, M + "stop()");

        // A progress of 0.25 becomes drawable level 2500 on the 0..10000 scale Android drawables
        // use. The empty bottom text hides its view, and the wait lets posted UI work run before
        // the checks.
        script.run(Arrays.asList(M + "setProgress(0.25f)", M + "setTopText(\"Chapter 1\")", M + "setBottomText(\"\")",
                M + "setDisplayMode(1)", M + "setTouchThrough(true)", "wait 50"));
        assertEquals(2500, ((ImageView) layout.getChildAt(3)).getDrawable().getLevel());
        assertEquals("Chapter 1", ((TextView) layout.getChildAt(4)).getText().toString());
        assertEquals(View.VISIBLE, layout.getChildAt(4).getVisibility());
        assertEquals(View.GONE, layout.getChildAt(5).getVisibility());
        // fill: the 4:3 clip covers the window's height, its sides cut off
        assertEquals(layout.getHeight(), layout.getTextureView().getHeight());
        // With a 4:3 clip the filled width is height*4/3; for a height of 1000 that is 1333.
        assertEquals(Math.round(layout.getHeight() * 4f / 3f), layout.getTextureView().getWidth());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) layout.getLayoutParams();
        // Touch-through makes the window ignore touches, so they reach what lies beneath it.
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);

        // Hide removes the window and show adds the same layout instance back; only release
        // discards it.
        script.run(Arrays.asList(M + "hide()"));
        assertNull(window());
        script.run(Arrays.asList(M + "show()"));
        assertSame(layout, window());
        script.run(Arrays.asList(M + "release()"));
        assertNull(window());
    }

    @Test
    public void callbacksOfAReplacedOrReleasedPlayerAreDropped() throws Exception {
        script.run(Arrays.asList(M + "initPlaylist(" + CLIPS + ", 0, 0, false, 0, \"VideoRoot\", \"OnVideo\")"));
        // The sink is read right after each initPlaylist, so it belongs to the player that call
        // created.
        MLVideoNativePlayer.CallbackSink first = sink();
        script.run(Arrays.asList(M + "initPlaylist(" + CLIPS + ", 1, 0, false, 0, \"VideoRoot\", \"OnVideo\")"));
        MLVideoNativePlayer.CallbackSink second = sink();
        first.onCallback("{\"from\":\"replaced\"}");
        second.onCallback("{\"from\":\"current\"}");
        script.run(Arrays.asList(M + "release()"));
        second.onCallback("{\"from\":\"released\"}");
        assertTrue(out.toString().contains("UnitySendMessage VideoRoot OnVideo {\"from\":\"current\"}"));
        assertFalse(out.toString(), out.toString().contains("replaced") || out.toString().contains("released"));
    }

    @Test
    public void aPlaylistOfEmptyUrlsPlaysNothing() throws Exception {
        // With empty URLs, neither play nor the 300 ms wait produces any state change.
        script.run(Arrays.asList(M + "initPlaylist([\"\", \"\"], 0, 0, false, 0, \"VideoRoot\", \"OnVideo\")", M + "play()", "wait 300"));
        assertFalse(out.toString(), out.toString().contains("onPlayerStateChanged"));
    }

    /** Runs the lines, then lets the player work until Unity gets the text (at most 20 s); returns what came since. */
    private String until(String text, String... lines) throws Exception {
        // Marks where this step's output starts, so text printed by earlier steps cannot satisfy
        // the wait.
        int from = out.size();
        script.run(Arrays.asList(lines));
        for (int i = 0; i < 200 && !out.toString().substring(from).contains(text); i++) {
            Script.waitFor(100);
        }
        String got = out.toString().substring(from);
        // Fails with the expected text and the output gathered, so a timeout shows what did
        // arrive.
        assertTrue(text + " in " + got, got.contains(text));
        return got;
    }

    /**
     * Returns the first root view that is the video layout, or null when the manager has no window
     * attached.
     */
    private static GMVideoNativeLayout window() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            if (windows.getRootView(name) instanceof GMVideoNativeLayout) {
                return (GMVideoNativeLayout) windows.getRootView(name);
            }
        }
        return null;
    }

    private static MLVideoNativePlayer.CallbackSink sink() {
        // Reads the private player field, then that player's callback sink, so the test can push
        // callbacks straight into it.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(MLVideoNativePlayerManager.INSTANCE, "mPlayer"), "mCallbackSink");
    }
}
