/*
 * Runs LocalDemandPlayer, which plays in PlayerService, through a host Script that runs text lines
 * as Java calls. Results come back in two ways: the lines of the form "= value" that the script
 * prints, and the calls a JavaProxy listener records in JavaProxy.heard, which is emptied before
 * each test. Each test binds the service, or serves its own stub, then builds the player with
 * EXOPlayer as the engine. The tests cover playback and its queries, calls made before the service
 * connects, a listener removed before it connects, the death of the player process, and the
 * defaults of a released player.
 */
package com.bytedance.gmvideoplayer.player.multiprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.view.Surface;

import com.bytedance.gmvideoplayer.player.base.api.FrameBuffer;
import com.bytedance.gmvideoplayer.player.multiprocess.sub.PlayerService;
import com.bytedance.gmvideoplayer.player.multiprocess.sub.SubProcessPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.JavaProxy;
import host.Script;
import host.Services;

@RunWith(RobolectricTestRunner.class)
public class LocalDemandPlayerTest {
    /**
     * Script lines shared by the tests: NEW needs a name in front, so "p" + NEW makes a player p
     * on the engine class that EXO loads into exo.
     */
    private static final String BIND = "host.Services.bind(\"com.bytedance.gmvideoplayer.player.multiprocess.sub.PlayerService\")";
    private static final String EXO = "exo = java.lang.Class.forName(\"com.bytedance.gmvideoplayer.player.exoplayer.EXOPlayer\")";
    private static final String NEW = " = new com.bytedance.gmvideoplayer.player.multiprocess.main.LocalDemandPlayer(@context, exo)";
    /**
     * Makes l a proxy of PlayerStateListener, whose calls the tests read back from
     * JavaProxy.heard.
     */
    private static final String LISTENER = "l = host.JavaProxy.of(\"com.bytedance.gmvideoplayer.player.base.api.PlayerStateListener\")";

    @Before
    public void clear() {
        // The heard list is static, so without this the calls of an earlier test could satisfy the
        // waits of this one.
        JavaProxy.heard.clear();
    }

    /** Waits (at most 10 s) until the listener has heard call. */
    private static void awaitHeard(String call) throws InterruptedException {
        // Stops early once the call has been heard; the assert after the loop shows everything
        // heard when it fails.
        for (int i = 0; i < 50 && !JavaProxy.heard.contains(call); i++) {
            Script.waitFor(200);
        }
        assertTrue(JavaProxy.heard + " has " + call, JavaProxy.heard.contains(call));
    }

    private static List<String> states() {
        List<String> states = new ArrayList<>();
        // Reads from an array copy of heard, which keeps growing while the player reports.
        for (String call : JavaProxy.heard.toArray(new String[0])) {
            // Keeps only state changes, in the order they were heard.
            if (call.startsWith("onPlayerStateChanged")) states.add(call);
        }
        return states;
    }

    @Test
    public void playsAClipInThePlayerProcessThroughTheStart() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Script script = new Script(new PrintStream(out, true));
        // The listener is added before setUrl and play, so it hears every state from the first.
        script.run(Arrays.asList(BIND, EXO, "p" + NEW, LISTENER, "p.addPlayerStateListener(l)",
                "p.setUrl(\"src/test/resources/media/clip_b.mp4\")", "p.play()"));
        // Queries wait for this state first.
        awaitHeard("onPlayerStateChanged[2, 0, ]");
        script.run(Arrays.asList("thread p.getDuration()", "thread p.getTime()", "wait 200", "thread p.getTime()",
                "p.setVolume(0.5f)", "p.setSpeed(2.0)", "p.seekTo(1.0)", "wait 100",
                "thread p.getCurrentVolume()", "thread p.getTime()",
                "p.pause()", "wait 100", "thread p.isPlaying()", "thread p.getTime()", "wait 200", "thread p.getTime()",
                "p.setLoop(true)", "p.play()", "wait 1500", "thread p.isPlaying()"));
        List<String> results = new ArrayList<>();
        // Keeps only the printed values that are numbers or booleans, with the "= " removed: "=
        // 2.0" becomes "2.0".
        out.toString().lines().filter(l -> l.matches("= ([-0-9.]+|true|false)")).forEach(l -> results.add(l.substring(2)));
        // duration, time, time, volume, time after the seek, playing, time paused twice, playing on the loop
        assertEquals(results.toString(), 9, results.size());
        // clip_b reports a duration of 2.0.
        assertEquals("2.0", results.get(0));
        // The two times are read 200 ms apart while playing, so the second is larger.
        assertTrue(results.toString(), Double.parseDouble(results.get(2)) > Double.parseDouble(results.get(1)));
        assertEquals("0.5", results.get(3));
        // Seeking to 1.0 and then waiting 100 ms puts the time at 1.0 or later.
        assertTrue(results.toString(), Double.parseDouble(results.get(4)) >= 1.0);
        assertEquals("false", results.get(5));
        // Two times read 200 ms apart while paused are equal.
        assertEquals(results.get(6), results.get(7));
        // Paused at about 1.1 s of a 2.0 s clip, then 1.5 s of playing runs past the end, and the
        // loop keeps it playing.
        assertEquals("true", results.get(8));
        // State 4 is never heard while looping.
        assertFalse(states().toString(), states().contains("onPlayerStateChanged[4, 0, ]"));

        script.run(Arrays.asList("p.setLoop(false)"));
        // With the loop off, state 4 arrives as playback goes on.
        awaitHeard("onPlayerStateChanged[4, 0, ]");
        List<String> states = states();
        // The first two states heard are 1 and then 2.
        assertEquals(Arrays.asList("onPlayerStateChanged[1, 0, ]", "onPlayerStateChanged[2, 0, ]"), states.subList(0, 2));
        // State 4 comes after those first two.
        assertTrue(states.toString(), states.indexOf("onPlayerStateChanged[4, 0, ]") > 1);

        // a URL of a file that is no video
        script.run(Arrays.asList("p.release()", "q" + NEW, "q.addPlayerStateListener(l)",
                "q.setUrl(\"src/test/resources/robolectric.properties\")"));
        // Polls up to 10 s until the last state heard is a state 5.
        for (int i = 0; i < 50 && !states().get(states().size() - 1).startsWith("onPlayerStateChanged[5, "); i++) {
            Script.waitFor(200);
        }
        String error = states().get(states().size() - 1);
        // The state 5 for a file that is not a video carries a message, not null.
        assertTrue(error, error.startsWith("onPlayerStateChanged[5, ") && !error.endsWith(", null]"));
        script.run(Arrays.asList("q.release()"));
    }

    @Test
    public void callsMadeBeforeTheServiceConnectsAreReplayedInOrder() throws Exception {
        Script script = new Script(System.out);
        script.run(Arrays.asList(BIND, EXO, LISTENER));
        // no main-looper turn between these: the binding has not even started
        script.call("p" + NEW);
        script.call("p.setUrl(\"src/test/resources/media/clip_a.mp4\")");
        script.call("p.addPlayerStateListener(l)");
        script.call("p.setVolume(0.25f)");
        script.call("p.play()");
        // Before the service connects, queries answer 0.0, false and 0, even after
        // setVolume(0.25f).
        assertEquals(0.0, (Double) script.call("p.getDuration()"), 0);
        assertEquals(false, script.call("p.isPlaying()"));
        assertEquals(0f, (Float) script.call("p.getCurrentVolume()"), 0);

        // Once connected, the queued calls have run: the listener added after setUrl hears state 1
        // and then 2.
        awaitHeard("onPlayerStateChanged[2, 0, ]");
        assertEquals(Arrays.asList("onPlayerStateChanged[1, 0, ]", "onPlayerStateChanged[2, 0, ]"), states().subList(0, 2));
        // The volume queued before the connection has been applied.
        assertEquals(0.25f, (Float) script.call("p.getCurrentVolume()"), 0);
        script.run(Arrays.asList("p.release()"));
    }

    @Test
    public void aListenerRemovedBeforeTheServiceConnectsHearsNothing() throws Exception {
        Script script = new Script(System.out);
        script.run(Arrays.asList(BIND, EXO, LISTENER));
        script.call("p" + NEW);
        script.call("p.addPlayerStateListener(l)");
        // The listener is removed before the service connects, so the queue holds both calls.
        script.call("p.removePlayerStateListener(l)");
        script.call("p.setUrl(\"src/test/resources/media/clip_a.mp4\")");
        script.call("p.play()");
        // Polls up to 10 s until the player reports playing.
        for (int i = 0; i < 50 && !(Boolean) script.call("p.isPlaying()"); i++) {
            Script.waitFor(200);
        }
        // An extra 200 ms gives any late report time to reach the listener.
        Script.waitFor(200);
        assertEquals(true, script.call("p.isPlaying()"));
        // The removed listener heard no call at all.
        assertTrue(JavaProxy.heard.toString(), JavaProxy.heard.isEmpty());
        script.run(Arrays.asList("p.release()"));
    }

    @Test
    public void aDeadPlayerProcessIsToldToTheListeners() throws Exception {
        Script script = new Script(System.out);
        // A client of the real service, which the stub below forwards to.
        MultiProcessService service = MultiProcessService.PlayerServiceStub.asInterface(
                Services.bind("com.bytedance.gmvideoplayer.player.multiprocess.sub.PlayerService"));
        List<IBinder.DeathRecipient> recipients = new ArrayList<>();
        // Serves a stub in the real service's place that forwards every call but wraps each
        // created player in a MortalPlayer, so the test holds its death recipient.
        Services.serve(PlayerService.class, new MultiProcessService.PlayerServiceStub() {
            @Override
            public void syncCommonSettings(android.os.Bundle settings) throws android.os.RemoteException {
                service.syncCommonSettings(settings);
            }

            @Override
            public void syncPlayerSettings(android.os.Bundle snapshot) throws android.os.RemoteException {
                service.syncPlayerSettings(snapshot);
            }

            @Override
            public PreloadRemote getPreloadService(String className) throws android.os.RemoteException {
                return service.getPreloadService(className);
            }

            @Override
            public MultiProcessPlayer createPlayer(String className) throws android.os.RemoteException {
                return new MortalPlayer(service.createPlayer(className), recipients);
            }
        });
        script.run(Arrays.asList(EXO, "p" + NEW, LISTENER, "p.addPlayerStateListener(l)",
                "p.setUrl(\"src/test/resources/media/clip_b.mp4\")", "p.play()"));
        awaitHeard("onPlayerStateChanged[2, 0, ]");
        // The one player linked one death recipient.
        assertEquals(1, recipients.size());

        // Calls the recipient directly, as the binder would when the player process dies.
        recipients.get(0).binderDied();
        // A pause after the death must reach no listener.
        script.run(Arrays.asList("p.pause()", "wait 200"));
        List<String> states = states();
        // told once, and the released listener hears nothing more (not the pause)
        assertEquals("onPlayerStateChanged[5, 1000, player process death]", states.get(states.size() - 1));
        // Exactly one state 5 was heard, the death message.
        assertEquals(1, states.stream().filter(s -> s.startsWith("onPlayerStateChanged[5,")).count());
        script.run(Arrays.asList("p.release()"));
    }

    /** In the player process, a player that has been released answers queries with their defaults. */
    @Test
    public void aReleasedPlayerAnswersWithDefaults() throws Exception {
        Script script = new Script(System.out);
        // Built in the test's own process with no binder between.
        SubProcessPlayer player = new SubProcessPlayer(script.activity, "com.bytedance.gmvideoplayer.player.exoplayer.EXOPlayer");
        // Script.idle() runs between the steps so that work each step posted is done before the
        // next.
        Script.idle();
        player.release();
        Script.idle();
        // The released player answers a duration of 0.0 and not playing.
        assertEquals(0.0, player.getBehaviour().getDuration(), 0);
        assertFalse(player.getBehaviour().isPlaying());
    }

    /** A player whose process can die: keeps the death recipients linked to it. */
    private static class MortalPlayer extends MultiProcessPlayer.PlayerStub {
        private final MultiProcessPlayer player;
        private final List<DeathRecipient> recipients;

        MortalPlayer(MultiProcessPlayer player, List<DeathRecipient> recipients) {
            this.player = player;
            this.recipients = recipients;
        }

        /**
         * Records the recipient instead of linking a binder, so it runs only when the test calls
         * it; every other method forwards to the service's player.
         */
        @Override
        public void linkToDeath(DeathRecipient recipient, int flags) {
            recipients.add(recipient);
        }

        @Override
        public PlayerWrapper getBehaviour() throws android.os.RemoteException {
            return player.getBehaviour();
        }

        @Override
        public void setSurface(Surface surface) throws android.os.RemoteException {
            player.setSurface(surface);
        }

        @Override
        public Bitmap getFrame() throws android.os.RemoteException {
            return player.getFrame();
        }

        @Override
        public FrameBuffer getFrameBuffer(boolean autoApply) throws android.os.RemoteException {
            return player.getFrameBuffer(autoApply);
        }

        @Override
        public void forceDraw() throws android.os.RemoteException {
            player.forceDraw();
        }

        @Override
        public void release() throws android.os.RemoteException {
            player.release();
        }

        @Override
        public void flushUtils() throws android.os.RemoteException {
            player.flushUtils();
        }
    }
}
