/*
 * Drives the Play Games helper through the host script runner and checks the listener and scoring
 * lines that the run printed. Before sign-in, the helper reports that it is not authenticated and
 * a score submission prints no scoring line. After signing in through the Play Games sign-in
 * client, the listener hears authentication, then the server-side access code, then the player id.
 * Only the second score reaches the scoring call.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import host.Script;

@RunWith(RobolectricTestRunner.class)
public class SocialPGSHelperTest {
    @Test
    public void signedOutThenSignedInThroughTheStart() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Listener calls and library calls are printed to System.out, so it must be swapped for
        // the capture before the script runs; the finally block puts the console back even if a
        // line throws.
        System.setOut(new PrintStream(out, true));
        try {
            new Script(System.out).run(Arrays.asList(
                    "pgs = new com.privotix.unityplugin.SocialPGSHelper(@activity, \"client-id\")",
                    "listener = host.JavaProxy.of(\"com.privotix.unityplugin.SocialPGSHelper$PGSListener\")",
                    "pgs.setPGSListener(listener)",
                    "pgs.isAuthenticated()",
                    "pgs.submitScore(\"lb1\", \"100\")",
                    "games = com.google.android.gms.games.PlayGames.getGamesSignInClient(@activity)",
                    "games.signIn()",
                    "pgs.isAuthenticated()",
                    "pgs.submitScore(\"lb1\", \"120\")"));
        } finally {
            System.setOut(stdout);
        }
        // Only proxy and Play Games lines are kept. The regex keeps the "4/" or "g" prefix of a
        // bracketed hex token and replaces the rest with an ellipsis, so "[g1a2b]" becomes "[g…]".
        // This lets varying ids compare as fixed text.
        String[] calls = out.toString().lines().filter(l -> l.startsWith("JavaProxy") || l.startsWith("PlayGames"))
                .map(l -> l.replaceAll("\\[(4/|g)[0-9a-f]+]", "[$1…]")).toArray(String[]::new);
        assertEquals(Arrays.asList(
                "JavaProxy PGSListener.onAuthenticated [false]",
                "JavaProxy PGSListener.onAuthenticated [true]",
                "JavaProxy PGSListener.onRequestServerSideAccess [4/…]",
                "JavaProxy PGSListener.onGetPlayerId [g…]",
                "PlayGames submitScore lb1 120"), Arrays.asList(calls));
    }
}
