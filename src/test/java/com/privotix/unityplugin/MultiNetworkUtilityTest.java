/*
 * Initialises the multi-network utility with the activity, checks the version and the answer for a
 * null network, and checks that three network callbacks are registered. It then reports a network
 * as available to each callback. The native function pointer is called only once one has been set,
 * which the test detects from a log line naming the invoking method, because the native call fails
 * here.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;

import java.util.ArrayList;

import host.Script;

@RunWith(RobolectricTestRunner.class)
public class MultiNetworkUtilityTest {
    @Test
    public void networkChangesReachTheGamesFunctionPointerOnceOneIsSet() throws Exception {
        Script script = new Script(System.out);
        assertEquals(true, script.call("com.privotix.unityplugin.MultiNetworkUtility.Init(@activity)"));
        assertEquals(1, script.call("com.privotix.unityplugin.MultiNetworkUtility.getSdkVersionSupportMultiNetwork()"));
        // A null network gives -1 rather than a yes or no.
        assertEquals(-1, script.call("com.privotix.unityplugin.MultiNetworkUtility.IsPrimaryCellularNetwork(null)"));
        ConnectivityManager connectivity = (ConnectivityManager) script.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // request, cellular monitor, wifi monitor
        assertEquals(3, shadowOf(connectivity).getNetworkCallbacks().size());

        Network network = ShadowNetwork.newInstance(7);
        // The loop runs over a copy, so a callback that registers or unregisters cannot change the
        // list while it is walked.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            callback.onAvailable(network);
        }
        // No function pointer has been set yet, so the available network does not lead to a native
        // call.
        assertFalse(nativeCalled());
        // the pointer goes to the game's native engine (JNI, not here): the call is made and fails
        script.call("com.privotix.unityplugin.MultiNetworkUtility.setUpdateMultinetorkStateFunctionPointer(1234L)");
        script.call("com.privotix.unityplugin.MultiNetworkUtility.updateMultinetorkState()");
        // Once a pointer is set, the update goes through the native invoker; its failure is
        // logged, and that log entry is what is checked.
        assertTrue(nativeCalled());
    }

    private static boolean nativeCalled() {
        return ShadowLog.getLogsForTag(MultiNetworkUtility.TAG).stream().anyMatch(log -> log.msg.contains("invokeFunctionPointerLongLong"));
    }
}
