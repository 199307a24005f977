/*
 * Checks how CrashMgr takes its crash instance from APM. Before any APM init, IsEnable is false.
 * After init, it is true, tags are passed on to the crash monitor, and the user id is stored in
 * the "__MLSDK_APM__" preferences. Because the registered instance is static, the field is cleared
 * before each test.
 */
package com.welteren.crashlytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import host.Script;

@RunWith(RobolectricTestRunner.class)
public class CrashMgrTest {
    @Before
    public void noInstanceRegistered() throws Exception {
        // CrashMgr's instance is process-wide and the test classes share one process
        Field crash = CrashMgr.class.getDeclaredField("sCrash");
        crash.setAccessible(true);
        // A static field takes null as the object argument in set.
        crash.set(null, null);
    }

    @Test
    public void tagsAndUserIdReachAPMThroughTheStart() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // The script's echo and the monitor's printed tags both go to System.out, so the capture
        // must be in place before the Script is created.
        System.setOut(new PrintStream(out, true));
        Script script = new Script(System.out);
        try {
            script.run(Arrays.asList(
                "com.welteren.crashlytics.CrashMgr.IsEnable()",
                "apm = new com.welteren.crashlytics.APM()",
                "apm.init(@context, \"apm-app-id\", true, \"google\", \"120\")",
                "com.welteren.crashlytics.CrashMgr.IsEnable()",
                "com.welteren.crashlytics.CrashMgr.AddTag(\"lvl\", \"5\")",
                "com.welteren.crashlytics.CrashMgr.SetUserId(\"u42\")"));
        } finally {
            System.setOut(stdout);
        }
        String output = out.toString();
        // The first result, printed before the apm line is echoed, is IsEnable's false from before
        // any APM was initialised.
        assertTrue(output, output.contains("= false\n> apm = new"));
        // After init, IsEnable prints true, and AddTag prints one "MonitorCrash addTags" line in
        // key=value form.
        assertTrue(output, output.contains("= true\n> com.welteren.crashlytics.CrashMgr.AddTag(\"lvl\", \"5\")\nMonitorCrash addTags lvl=5\n"));
        // SetUserId stores the id under "userid"; the null default makes a missing value fail the
        // comparison.
        assertEquals("u42", script.activity.getSharedPreferences("__MLSDK_APM__", Context.MODE_PRIVATE).getString("userid", null));
    }

    @Test
    public void theFirstInstanceWins() throws Exception {
        Script script = new Script(System.out);
        APM first = new APM();
        first.init(script.activity.getApplication(), "", false, "", "1");
        // Registering a second APM after the first init leaves CrashMgr enabled, and the device id
        // it reports is 32 characters long.
        CrashMgr.SetCrashInstance(new APM());
        assertTrue(CrashMgr.IsEnable());
        assertEquals(32, CrashMgr.GetDeviceId().length());
    }
}
