/*
 * Sends reports through ReportManager to a local ReportServer and checks the order and exact text
 * of each record. One test shows two reports arriving as sent. The other holds reports while
 * reporting is switched off and checks that they come out in order once it is switched back on.
 */
package com.privotix.unityplugin.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.privotix.unityplugin.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Script;

/** The report server's address is the setting (appinfo.properties: 127.0.0.1:9701). */
@RunWith(RobolectricTestRunner.class)
public class ReportManagerTest {
    private static final String SEND = "com.privotix.unityplugin.report.ReportManager.Send";

    @Test
    public void twoReportsReachTheServerInOrder() throws Exception {
        Script script = new Script(System.out);
        try (ReportServer server = new ReportServer(AppInfo.getReportPort())) {
            script.call(SEND + "(7L, 8L, 0L, 100L, \"test_send\", \"first\")");
            script.call(SEND + "(7L, 8L, 0L, 100L, \"test_send\", \"second\\nline\")");
            // The third argument 0 arrives as 1 and then 2 for the two reports, while the nonzero
            // values 5 and 6 in the next test arrive unchanged.
            assertEquals("7|8|1|100|test_send|first", server.next("test_send"));
            // The newline in the data arrives as a backslash followed by n, so a record always
            // stays on one line.
            assertEquals("7|8|2|100|test_send|second\\nline", server.next("test_send"));
        }
    }

    @Test
    public void reportsWaitInTheQueueWhileUnavailable() throws Exception {
        Script script = new Script(System.out);
        // a send thread reads the switch when it starts: let a running one end first
        for (int i = 0; i < 100 && (Boolean) script.call("com.privotix.unityplugin.report.ReportManager.IsRunning()"); i++) {
            Script.waitFor(50);
        }
        try (ReportServer server = new ReportServer(AppInfo.getReportPort())) {
            script.call("com.privotix.unityplugin.report.ReportManager.SetReportAvailable(false)");
            script.call(SEND + "(1L, 2L, 5L, 100L, \"test_queue\", \"a\")");
            script.call(SEND + "(1L, 2L, 6L, 100L, \"test_queue\", \"b\")");
            // After 300 ms with reporting off, the send thread is still running and holding both
            // reports.
            Script.waitFor(300);
            assertEquals(true, script.call("com.privotix.unityplugin.report.ReportManager.IsRunning()"));
            script.call("com.privotix.unityplugin.report.ReportManager.SetReportAvailable(true)");
            // Once reporting is back on, both queued reports reach the server in the order they
            // were sent.
            assertEquals("1|2|5|100|test_queue|a", server.next("test_queue"));
            assertEquals("1|2|6|100|test_queue|b", server.next("test_queue"));
        } finally {
            // Reporting is switched back on even after a failed assertion, since the switch
            // outlives this test.
            script.call("com.privotix.unityplugin.report.ReportManager.SetReportAvailable(true)");
        }
    }
}
