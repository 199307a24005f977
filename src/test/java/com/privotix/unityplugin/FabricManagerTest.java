/*
 * Installs the crash handling through Script, throws on a background thread, and reads back the
 * stored report. It also blocks the main thread long enough to record a blocked-main-thread trace.
 * The second test builds an oversized report to check its layout and that the report is cut to
 * 1500 characters starting at the stack trace.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import host.Script;

@RunWith(RobolectricTestRunner.class)
public class FabricManagerTest {
    /**
     * The exception reaches the installed uncaught-exception handler on the worker thread. The
     * join of up to 5 s lets the handler store the report before the test reads it.
     */
    private static void crashOnABackgroundThread(String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        }, "worker");
        thread.start();
        thread.join(5000);
    }

    @Test
    public void keepsACrashAndAnANRThroughTheStart() throws Exception {
        // Output is thrown away because this test checks only returned values.
        Script script = new Script(new PrintStream(new ByteArrayOutputStream(), true));
        script.run(Arrays.asList("com.privotix.unityplugin.FabricManager.SetDebug(true)",
                "com.privotix.unityplugin.FabricManager.Init(@context)"));
        crashOnABackgroundThread("boom");
        String report = (String) script.call("com.privotix.unityplugin.FabricManager.GetUncaughtException(false)");
        // The report begins at the stack trace header, followed by the exception line.
        assertTrue(report, report.startsWith("stackTrace: \njava.lang.IllegalStateException: boom\n"));
        assertTrue(report.length() <= 1500);

        // the main thread (the script's thread) blocked past the ANR threshold
        script.run(Arrays.asList("java.lang.Thread.sleep(6000L)"));
        script.call("anr = com.privotix.unityplugin.ANRHandler.getInstance()");
        String anr = (String) script.call("anr.getANRInfo(false)");
        assertTrue(anr, anr.contains("\nanrTrace: \nmain thread blocked for 5000 ms\n"));
        // The trace shows where the main thread was blocked, here inside the sleep.
        assertTrue(anr, anr.contains("java.lang.Thread.sleep"));
    }

    @Test
    public void cutsTheReportFromTheTraceToAtMost1500Chars() throws Exception {
        Script script = new Script(System.out);
        // Installs the handler directly with the script's activity, without going through the Init
        // call.
        ExceptionHandlerManager.Install(script.activity);
        // A 3000-character message makes the full report longer than 1500 characters, so the cut
        // can be seen.
        char[] message = new char[3000];
        Arrays.fill(message, 'x');
        crashOnABackgroundThread(new String(message));

        // With true the report adds a section for all threads; the next check shows that false
        // leaves it out.
        String all = ExceptionHandlerManager.GetUncaughtException(true);
        assertTrue(all, all.startsWith("time: ") && all.contains("\nthread: worker\nstackTrace: \n"));
        assertTrue(all.contains("\nallThreads: \n"));
        assertFalse(ExceptionHandlerManager.GetUncaughtException(false).contains("\nallThreads: \n"));
        String cut = FabricManager.GetUncaughtException(true);
        assertEquals(1500, cut.length());
        // The cut report is the first 1500 characters from the stack trace header, so the time and
        // thread lines before it are dropped.
        assertEquals(all.substring(all.indexOf("stackTrace: "), all.indexOf("stackTrace: ") + 1500), cut);
    }
}
