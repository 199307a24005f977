/*
 * Registers a listener, sends the connectivity-change broadcast through the current activity, and
 * runs the main looper so the receiver handles it. It then checks how many times the listener was
 * called and the Wi-Fi, mobile and VPN flags. First a connected Wi-Fi network is the only one,
 * then a mobile network marked as not a VPN.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

import host.Script;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateReceiverTest {
    @Test
    public void aConnectivityBroadcastReachesTheListenerWithTheNewState() throws Exception {
        Script script = new Script(System.out);
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) script.activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Clears the shadow's default networks, so only the networks added by the test decide the
        // state.
        connectivity.clearAllNetworks();
        connectivity.addNetwork(ShadowNetwork.newInstance(1), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A one-element array lets the lambda count calls, since a lambda cannot change a local
        // int.
        int[] notified = {0};
        NetworkStateReceiver.IStateChangedCallback listener = () -> notified[0]++;
        NetworkStateReceiver.AddListener(listener);
        try {
            script.call("act = com.privotix.unityplugin.UnityBridge.getCurrentActivity()");
            script.call("change = new android.content.Intent(\"android.net.conn.CONNECTIVITY_CHANGE\")");
            script.call("act.sendBroadcast(change)");
            // Runs the queued broadcast delivery on the main looper before the checks.
            Script.idle();
            assertEquals(1, notified[0]);
            // Only Wi-Fi is connected: true, false, false.
            assertEquals(Arrays.asList(true, false, false), state(script));

            // a mobile network counts only when it is not a VPN
            connectivity.clearAllNetworks();
            Network mobile = ShadowNetwork.newInstance(2);
            connectivity.addNetwork(mobile, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
            // The NOT_VPN capability on the mobile network makes it count as mobile and not as a
            // VPN.
            connectivity.setNetworkCapabilities(mobile, capabilities);
            script.call("act.sendBroadcast(change)");
            Script.idle();
            assertEquals(2, notified[0]);
            // The second broadcast calls the listener again, and now only mobile is connected.
            assertEquals(Arrays.asList(false, true, false), state(script));
        } finally {
            // The listener list is static, so removing the listener keeps it from being called in
            // later tests.
            NetworkStateReceiver.RemoveListener(listener);
        }
    }

    /**
     * Returns the flags in the order Wi-Fi, mobile, VPN, matching the expected lists above.
     */
    private static java.util.List<Object> state(Script script) throws Exception {
        return Arrays.asList(script.call("com.privotix.unityplugin.NetworkStateReceiver.isWIFIConnected()"),
                script.call("com.privotix.unityplugin.NetworkStateReceiver.isMobileConnected()"),
                script.call("com.privotix.unityplugin.NetworkStateReceiver.isVPNConnected()"));
    }
}
