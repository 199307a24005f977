/*
 * Recomputes three static connectivity flags (Wi-Fi, mobile, VPN) on each broadcast it receives,
 * then notifies the registered callbacks. onReceive clears all three flags first, then sets them
 * from the connected networks. Before Lollipop it queries each network type directly; from
 * Lollipop on it walks getAllNetworks. The getters return the state from the last completed
 * onReceive, and all three are false until the first broadcast arrives.
 */
package com.privotix.unityplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkStateReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkStateReceiver";

    private static boolean mIsWIFIConnected = false;
    private static boolean mIsMobileConnected = false;
    private static boolean mIsVPNConnected = false;

    /**
     * The list is static, so every receiver instance notifies the same callbacks.
     */
    private static List<IStateChangedCallback> mNetWorkStateChangedCallbackList = new CopyOnWriteArrayList<>();

    public static boolean isWIFIConnected() {
        return mIsWIFIConnected;
    }

    public static boolean isMobileConnected() {
        return mIsMobileConnected;
    }

    public static boolean isVPNConnected() {
        return mIsVPNConnected;
    }

    /**
     * Null callbacks are ignored, and a callback already in the list (by equals) is not added
     * twice.
     */
    public static void AddListener(IStateChangedCallback callback) {
        if (callback == null)
            return;

        if (!mNetWorkStateChangedCallbackList.contains(callback)) {
            mNetWorkStateChangedCallbackList.add(callback);
        }
    }

    public static void RemoveListener(IStateChangedCallback callback) {
        if (callback == null)
            return;

        if (mNetWorkStateChangedCallbackList.contains(callback)) {
            mNetWorkStateChangedCallbackList.remove(callback);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Resetting first lets a network that went away clear its flag. If a later step throws,
        // the flags stay partly set and no callback is notified.
        mIsWIFIConnected = false;
        mIsMobileConnected = false;
        mIsVPNConnected = false;
        try {
            // getAllNetworks needs API 21, so older devices query each fixed type.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifiInfo = connectivityManager.
                        getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                if (wifiInfo != null && wifiInfo.isConnected()) {
                    mIsWIFIConnected = true;
                    if (Utile.isDebug())
                        Utile.LogWarn(TAG, "onReceive, WIFI: is connected");
                }

                NetworkInfo mobileInfo = connectivityManager.
                        getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (mobileInfo != null && mobileInfo.isConnected()) {
                    mIsMobileConnected = true;
                    if (Utile.isDebug())
                        Utile.LogWarn(TAG, "onReceive, Mobile: is connected");
                }

                NetworkInfo vpnInfo = connectivityManager.
                        getNetworkInfo(ConnectivityManager.TYPE_VPN);
                if (vpnInfo != null && vpnInfo.isConnected()) {
                    mIsVPNConnected = true;
                    if (Utile.isDebug())
                        Utile.LogWarn(TAG, "onReceive, VPN: is connected");
                }
            } else {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                // Each connected network sets the flag for its type, so several flags can be true
                // at once, for example Wi-Fi and VPN.
                Network[] networks = connectivityManager.getAllNetworks();
                for (int i = 0; i < networks.length; i++) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(networks[i]);
                    if (networkInfo != null && networkInfo.isConnected()) {
                        int netType = networkInfo.getType();
                        if (netType == ConnectivityManager.TYPE_WIFI) {
                            mIsWIFIConnected = true;
                            if (Utile.isDebug())
                                Utile.LogWarn(TAG, "onReceive, WIFI: is connected");
                        } else if (netType == ConnectivityManager.TYPE_MOBILE) {
                            // Check that it is not a VPN
                            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(networks[i]);
                            // A null capabilities result leaves mobile unset even though that
                            // network is connected.
                            if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                                mIsMobileConnected = true;
                                if (Utile.isDebug())
                                    Utile.LogWarn(TAG, "onReceive, Mobile: is connected");
                            }
                        } else if (netType == ConnectivityManager.TYPE_VPN) {
                            mIsVPNConnected = true;
                            if (Utile.isDebug())
                                Utile.LogWarn(TAG, "onReceive, VPN: is connected");
                        }
                    }
                }
            }
            // Callbacks run only after all flags are set, so they see the complete state.
            OnStateChanged();
        } catch (Throwable e) {

        }
    }

    private void OnStateChanged() {
        // Callbacks run on whatever thread delivers onReceive, over a snapshot of the list, so a
        // callback that removes itself skips no other. A throwing callback ends the loop, and the
        // exception is swallowed by the catch in onReceive.
        for(IStateChangedCallback callback : mNetWorkStateChangedCallbackList)
        {
            if(callback != null)
                callback.OnNotify();
        }
    }

    /**
     * OnNotify carries no data; callbacks read the static getters to learn the new state.
     */
    public interface IStateChangedCallback {
        void OnNotify();
    }
}
