/*
 * Calls the dynamic delivery manager through the script runner for a module that does not exist
 * and reads the captured console. IsInstalled must print false, and a started install must end in
 * a failure message sent to the game object named at Init. Fini runs after a 200 ms wait so that
 * the failure has time to arrive.
 */
package com.weltara.sdk.googleplaycore;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import host.Script;

@RunWith(RobolectricTestRunner.class)
public class DynamicDeliveryManagerTest {
    @Test
    public void anUnknownModuleIsNotInstalledAndItsInstallFails() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Swapped before the script is built, so the script's own lines and the messages share one
        // stream and one line order.
        System.setOut(new PrintStream(out, true)); // UnitySendMessage prints there
        try {
            new Script(System.out).run(Arrays.asList(
                    "com.weltara.sdk.googleplaycore.DynamicDeliveryManager.Init(@activity, \"Delivery\", \"{}\")",
                    "com.weltara.sdk.googleplaycore.DynamicDeliveryManager.IsInstalled(\"level_pack\")",
                    "com.weltara.sdk.googleplaycore.DynamicDeliveryManager.StartInstall(\"level_pack\")",
                    "wait 200",
                    "com.weltara.sdk.googleplaycore.DynamicDeliveryManager.Fini()"));
        } finally {
            System.setOut(console);
        }
        // The assertions use fixed line positions. The result of the second command is expected on
        // line index 2 and the failure message on index 4, so any extra printed line before them
        // shifts the indices and fails the test.
        String[] lines = out.toString().split("\n");
        assertEquals("= false", lines[2]);
        // the Play Store is not on this machine: the library fails the request
        assertEquals("UnitySendMessage Delivery OnDynamicDeliveryTaskFailure level_pack", lines[4]);
    }
}
