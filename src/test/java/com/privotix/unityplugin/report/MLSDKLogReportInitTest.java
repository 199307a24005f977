/*
 * Starts the SDK log reporter where its native library cannot load and checks that it gives up,
 * counts down its start switch and leaves reports on the TCP route. The switch is a pipe-separated
 * preference whose first field is the number of starts left.
 */
package com.privotix.unityplugin.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.privotix.unityplugin.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Script;

@RunWith(RobolectricTestRunner.class)
public class MLSDKLogReportInitTest {
    @Test
    public void withoutTheNativeLibraryReportsStayOnTheOldRoute() throws Exception {
        Script script = new Script(System.out);
        try (ReportServer server = new ReportServer(AppInfo.getReportPort())) {
            // switch: 3 starts left, logcat on, no log file, no data-file cache, break the old report
            script.call("com.privotix.unityplugin.UnityPlayerPrefs.setString(@activity, \"Key_SwitchSDKReport_j\", \"3|1|0|0|1\")");
            script.call("com.privotix.unityplugin.report.MLSDKLogReportInit.start(@activity)");
            // Polls the starting flag for up to 2 s (100 rounds of 20 ms), because start finishes
            // on another thread.
            for (int i = 0; i < 100 && MLSDKLogReportInit.sStarting; i++) {
                Script.waitFor(20);
            }
            assertFalse(MLSDKLogReportInit.sStarting);
            assertEquals(false, script.call("com.privotix.unityplugin.report.MLSDKLogReportInit.canUse()"));
            // The failed start has still used one start: the first field drops from 3 to 2, and
            // the other fields are kept as they were.
            assertEquals("2|1|0|0|1", script.call("com.privotix.unityplugin.UnityPlayerPrefs.getString(@activity, \"Key_SwitchSDKReport_j\")"));
            // the log reporter takes nothing while unusable, so the report goes by TCP
            script.call("com.privotix.unityplugin.SDKCommonReport.report(\"test_log\", \"content\")");
            // The content arrives whole as the sixth field of a record whose fifth field is the
            // report name.
            assertEquals("content", server.next("test_log").split("\\|", 6)[5]);
        }
    }
}
