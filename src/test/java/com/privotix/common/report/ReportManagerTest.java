/*
 * Sends reports through ReportManager's static methods to a ReportServer on a free port and reads
 * each back as one pipe-joined line. The three tests cover ordered delivery with an account set, a
 * report queued while the send thread is ending its last round, and a report dropped while the
 * server is closed followed by a new connection on the same port.
 */
package com.privotix.common.report;

import static org.junit.Assert.assertEquals;

import com.privotix.unityplugin.report.ReportServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import host.Script;

@RunWith(RobolectricTestRunner.class)
public class ReportManagerTest {
    private static final String MANAGER = "com.privotix.common.report.ReportManager";

    @Test
    public void twoReportsReachTheServerInOrderWithTheAccountSet() throws Exception {
        Script script = new Script(System.out);
        try (ReportServer server = new ReportServer(0)) {
            script.call(MANAGER + ".Init(\"127.0.0.1\", " + server.port() + ")");
            // With account 9/10 set, the line shows 9|10 in place of Send's first two arguments;
            // finally sets 0/0 back, under which the other tests see their own 1|2.
            script.call(MANAGER + ".SetAccountInfo(9L, 10L)");
            script.call(MANAGER + ".Send(1L, 2L, 0L, 300L, \"test_common\", \"first\")");
            script.call(MANAGER + ".Send(1L, 2L, 0L, 300L, \"test_common\", \"second\")");
            // A third argument of 0 shows up as 1, then 2, in sending order.
            assertEquals("9|10|1|300|test_common|first", server.next("test_common"));
            assertEquals("9|10|2|300|test_common|second", server.next("test_common"));
        } finally {
            script.call(MANAGER + ".SetAccountInfo(0L, 0L)");
        }
    }

    @Test
    public void aReportQueuedInTheSendThreadsLastRoundIsSent() throws Exception {
        for (int i = 0; i < 100 && ReportManager.IsRunning(); i++) {
            Script.waitFor(50); // a thread of an earlier test ends first
        }
        try (ReportServer server = new ReportServer(0)) {
            ReportManager.Init("127.0.0.1", server.port());
            // each report is sent in the round after the one that sent the last, so the 41st in
            // the thread's last round (40), during whose sleep the 42nd is queued
            for (int i = 1; i <= 42; i++) {
                ReportManager.Send(1L, 2L, i, 300L, "test_last_round", "r" + i);
                // Each report is read before the next is sent, so every Send finds the thread at a
                // later round.
                assertEquals("1|2|" + i + "|300|test_last_round|r" + i, server.next("test_last_round"));
            }
        }
    }

    @Test
    public void aReportWhileTheServerIsClosedIsDroppedAndTheNextConnectsAgain() throws Exception {
        Script script = new Script(System.out);
        ReportServer server = new ReportServer(0);
        int port = server.port();
        script.call(MANAGER + ".Init(\"127.0.0.1\", " + port + ")");
        script.call(MANAGER + ".Send(1L, 2L, 0L, 300L, \"test_reconnect\", \"before\")");
        assertEquals("1|2|1|300|test_reconnect|before", server.next("test_reconnect"));
        // Closing frees the port, which is bound again below.
        server.close();

        script.call(MANAGER + ".Send(1L, 2L, 0L, 300L, \"test_reconnect\", \"while closed\")");
        // Waits up to 100 × 20 ms for the log line saying the socket failed, so the report is
        // dropped before the server comes back.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("SDKReportManager").stream().noneMatch(log -> log.msg.endsWith("create report socket failed")); i++) {
            Script.waitFor(20);
        }
        try (ReportServer again = new ReportServer(port)) {
            script.call(MANAGER + ".Send(1L, 2L, 0L, 300L, \"test_reconnect\", \"after\")");
            // The third field is 3 because the dropped report still took 2.
            assertEquals("1|2|3|300|test_reconnect|after", again.next("test_reconnect"));
        }
    }
}
