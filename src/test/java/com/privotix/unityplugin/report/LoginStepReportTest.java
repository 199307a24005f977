/*
 * Runs the login-step reporting code against a local ReportServer on the configured report port
 * and checks the exact text of each record. The startup time, launch source and link-report switch
 * are set and read first. Then a main step, a mini step and a start report are sent, and each
 * record's sixth field is rebuilt from AppInfo and device values and compared. The server must be
 * open before the reports are sent, and the try-with-resources closes it after the last record.
 */
package com.privotix.unityplugin.report;

import static org.junit.Assert.assertEquals;

import com.lanrevo.sdk.DeviceInformation;
import com.privotix.unityplugin.AppInfo;
import com.privotix.unityplugin.UnityPlayerPrefs;
import com.privotix.unityplugin.device.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

import host.Script;

@RunWith(RobolectricTestRunner.class)
public class LoginStepReportTest {
    private static final String DATA = "com.privotix.unityplugin.report.client_loginv2_data";
    private static final String INIT = "com.privotix.unityplugin.report.client_report_init";

    @Test
    public void loginStepsArriveAsTheLinesTheFilesBuild() throws Exception {
        Script script = new Script(System.out);
        Activity activity = script.activity;
        try (ReportServer server = new ReportServer(AppInfo.getReportPort())) {
            script.call(INIT + ".SetStartupTime(0L)");
            assertEquals(0L, script.call(INIT + ".GetStartupTime()"));
            // The launch source read from the activity is expected to be "ML" in this environment.
            assertEquals("ML", script.call(INIT + ".getLaunchFromApp(@activity)"));
            script.call("com.privotix.unityplugin.UnityPlayerPrefs.setInt(@activity, \"NLReportWhenLinkToMLBB\", 1)");
            // The switch reads as on, and reading it also removes the stored key, as the next line
            // checks.
            assertEquals(true, script.call(INIT + ".IsLinkToMLBBReportOn(@activity)"));
            assertEquals(false, UnityPlayerPrefs.contains(activity, "NLReportWhenLinkToMLBB"));

            // The mini-step setting is stored before ReportMiniStep runs, since that call may
            // consult it.
            script.call("com.privotix.unityplugin.UnityPlayerPrefs.setInt(@activity, \"NLReportMiniStep\", 999)");
            script.call("main = " + DATA + "$mainstep.fromInt(6)");
            script.call("mini = " + DATA + "$ministep.fromInt(24)");
            script.call(DATA + ".ReportMainStep(@activity, main)");
            script.call(DATA + ".ReportMiniStep(@activity, main, mini)");
            script.call("com.privotix.unityplugin.report.client_loginv2_start.Report(@activity, \"start\")");

            String uuid = AppInfo.getAppUUID(activity);
            // A split limit of 6 keeps every later pipe inside the sixth field, so the whole
            // payload can be compared as one string.
            String[] record = server.next("client_loginv2_data").split("\\|", 6);
            // The fourth field holds the send time, and the test expects the same number inside
            // the payload after the step values 6 and 0.
            long time = Long.parseLong(record[3]);
            assertEquals("2|" + AppInfo.getClientGameVersion() + "|" + AppInfo.getLaunchCount() + ";6;0;" + time + "||" + AppInfo.getCClass()
                    + "|" + uuid + "|" + AppInfo.getAppClickId() + "|" + AppInfo.getChannel() + "|" + AppInfo.getIfCClass(), record[5]);

            // The mini step goes under its own prefix, and the values 6 and 24 appear as plain
            // fields.
            record = server.next("client_loginv2_data_min").split("\\|", 6);
            assertEquals(AppInfo.getLaunchCount() + "|" + AppInfo.getClientGameVersion() + "|6|24||" + AppInfo.getCClass() + "|" + uuid
                    + "|" + AppInfo.getAppClickId() + "|2|" + AppInfo.getChannel(), record[5]);

            record = server.next("client_loginv2_start").split("\\|", 6);
            // When the device information has no android_id, the expected value falls back to the
            // id that Util reads from the activity.
            String androidId = DeviceInformation.GetParams("android_id").isEmpty() ? Util.getAndroidId(activity) : DeviceInformation.GetParams("android_id");
            assertEquals("2|" + AppInfo.getRealVersion() + "|" + AppInfo.getClientGameVersion() + "|start|" + AppInfo.getLaunchCount() + "|" + androidId
                    + "|" + Util.getCPUType(activity) + "|" + Util.getDeviceModel() + "&" + Util.getManufacturer() + "|" + AppInfo.getChannel() + "||"
                    + uuid + "|" + AppInfo.getAppClickId() + "|" + AppInfo.getCClass() + "|" + AppInfo.getIfCClass(), record[5]);
        }
    }
}
