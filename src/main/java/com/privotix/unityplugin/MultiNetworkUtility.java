/*
 * Watches Wi-Fi and cellular networks through ConnectivityManager callbacks on API 23 and later,
 * and pushes their native handles to native function pointers. Native code registers pointer
 * addresses into two sets guarded by sCallbackLock. Each network callback stores the network in a
 * static slot, then calls updateMultinetorkState, which invokes every registered pointer with the
 * current handles. A cellular network goes into the dual-SIM slot only when a reflective vendor
 * lookup returns 1, and that lookup runs only when dual-SIM pointers are registered. The native
 * library is loaded when the class initializes, and Init does its registration work only once.
 */
package com.privotix.unityplugin;

import static android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET;
import static android.net.NetworkCapabilities.TRANSPORT_CELLULAR;
import static android.net.NetworkCapabilities.TRANSPORT_WIFI;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class MultiNetworkUtility {

    public final static String TAG = "MultiNetworkUtility";
    /**
     * Current network for each slot; null means none available. Written from ConnectivityManager
     * callbacks and read in updateMultinetorkState as handle 0 when null.
     */
    private static Network wifiNetwork;
    private static Network cellularNetwork;
    private static Network dualSimNetwork;
    /**
     * Addresses of native functions that receive (Wi-Fi handle, cellular handle). Created lazily
     * on the first registration and guarded by sCallbackLock.
     */
    private static Set<Long> stateUpdateCallbackSet;
    /**
     * Addresses of native functions that receive (cellular handle, dual-SIM handle).
     */
    private static Set<Long> dualSimstateUpdateCallbackSet;
    private static final ReentrantLock sCallbackLock = new ReentrantLock();
    /**
     * sInit is set before any work, so every later Init call returns the cached sInitRet,
     * including false from a failed first attempt.
     */
    private static boolean sInit = false;
    private static boolean sInitRet = false;

    static {
        try {
            // A load failure is only logged; the class still initializes.
            System.loadLibrary("multinetwork");
        } catch (Throwable t) {
            Log.e(TAG, "static, loadLibrary, Throwable: " + t.toString());
        }
    }

    /**
     * Actively requests a cellular network with internet capability on API 23 and later; below
     * that, nothing happens. This callback overrides only onAvailable, so losses are reported by
     * the listener that Init registers.
     */
    @SuppressLint("MissingPermission")
    public static void requestNetwork(Activity activity) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                     NetworkRequest.Builder builder = new NetworkRequest.Builder();
                        builder.addTransportType(TRANSPORT_CELLULAR).addCapability(NET_CAPABILITY_INTERNET);
                       connectivityManager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
                                                          @Override
                                                          public void onAvailable(Network network) {
                                        // A result of 1 stores the network in the dual-SIM slot. A
                                        // result of -1 (no dual-SIM pointers registered, or the
                                        // lookup failed) or any other value stores it as the main
                                        // cellular network.
                                        if (IsPrimaryCellularNetwork(network)==1) {
                                            dualSimNetwork = network;
                                        } else {
                                            cellularNetwork = network;
                                        }
                                        updateMultinetorkState();
                               }
                    });
                }
        } catch (Throwable t) {
            Log.e(TAG, "requestNetwork, Throwable: " + t.toString());
        }
    }

    /**
     * Delegates to Init and drops its result.
     */
    public static void init(Activity activity) {
        Init(activity);
    }

    /**
     * Returns true only on API 23 and later when every registration completed without throwing;
     * the first call decides the result for all later calls.
     */
    public static boolean Init(final Activity activity) {
        boolean ret = false;
        try {
            if(sInit){
                return sInitRet;
            }
            // Set before registering, so a throw partway through still marks Init as done and the
            // false result is cached.
            sInit = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                //active request network
                requestNetwork(activity);
                //cellular network monitor
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                // The active request is issued first, then this listener tracks cellular
                // availability and loss.
                builder.addTransportType(TRANSPORT_CELLULAR).addCapability(NET_CAPABILITY_INTERNET);
                connectivityManager.registerNetworkCallback(builder.build(), new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        if (IsPrimaryCellularNetwork(network)==1) {
                            dualSimNetwork = network;
                        } else {
                            cellularNetwork = network;
                        }
                        updateMultinetorkState();
                    }

                    @Override
                    public void onLost(Network network) {
                        // Loss re-runs the same classification to pick which slot to clear.
                        if (IsPrimaryCellularNetwork(network)==1) {
                            dualSimNetwork = null;
                        } else {
                            cellularNetwork = null;
                        }
                        updateMultinetorkState();
                    }
                });

                //wifi network monitor
                NetworkRequest.Builder builderWifi = new NetworkRequest.Builder();
                // Wi-Fi uses a single slot, so any Wi-Fi loss clears it, whichever Wi-Fi network
                // it was.
                builderWifi.addTransportType(TRANSPORT_WIFI).addCapability(NET_CAPABILITY_INTERNET);
                connectivityManager.registerNetworkCallback(builderWifi.build(), new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        wifiNetwork = network;
                        updateMultinetorkState();
                    }

                    @Override
                    public void onLost(Network network) {
                        wifiNetwork = null;
                        updateMultinetorkState();
                    }
                });

                //init success
                ret = true;
            }
        } catch (Throwable t) {
            Log.e(TAG, "init, Throwable: " + t.toString());
        }
        sInitRet = ret;
        return ret;
    }

    public static boolean isMobileDataEnabled(Activity activity) {
        // Defaults to true when any step throws, for example when the hidden getMobileDataEnabled
        // method cannot be found or invoked.
        boolean ret = true;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

            Class cmClass = Class.forName("android.net.ConnectivityManager");
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
            // get the setting for "Mobile Data"
            ret = Boolean.parseBoolean(method.invoke(cm).toString());
        } catch (Throwable t) {
            Log.e(TAG, "isMobileDataEnabled, Throwable: " + t.toString());
        }
        return ret;
    }

    public static int getSdkVersionSupportMultiNetwork() {
        // 1 on API 23 (M) or later, the level the network callbacks here require, otherwise 0.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 1 : 0;
    }

    /*************************************** native callback binder begin *************************************/
    public static void setUpdateMultinetorkStateFunctionPointer(long callback) {
        // A zero address is rejected before locking; a pointer already in the set is not added
        // twice.
        if (callback == 0) {
            Log.e(TAG, "setUpdateMultinetorkStateFunctionPointer, callback: nullptr");
            return;
        }
        sCallbackLock.lock();
        if (stateUpdateCallbackSet == null) {
            stateUpdateCallbackSet = new HashSet<>();
        }
        stateUpdateCallbackSet.add(callback);
        Log.d(TAG, "setUpdateMultinetorkStateFunctionPointer, callback: " + callback);
        sCallbackLock.unlock();
    }

    /**
     * Removing when no set exists, or removing an address never added, changes nothing.
     */
    public static void RemoveUpdateMultinetorkStateFunctionPointer(long callback) {
        sCallbackLock.lock();
        if (stateUpdateCallbackSet == null) {
            sCallbackLock.unlock();
            return;
        }
        stateUpdateCallbackSet.remove(callback);
        Log.d(TAG, "RemoveUpdateMultinetorkStateFunctionPointer, callback: " + callback);
        sCallbackLock.unlock();
    }

    public static void setDualSimStateFunctionPointer(long callback) {
        if (callback == 0) {
            Log.e(TAG, "setDualSimStateFunctionPointer, callback: nullptr");
            return;
        }
        sCallbackLock.lock();
        if (dualSimstateUpdateCallbackSet == null) {
            dualSimstateUpdateCallbackSet = new HashSet<>();
        }
        dualSimstateUpdateCallbackSet.add(callback);
        Log.d(TAG, "setDualSimStateFunctionPointer, callback: " + dualSimstateUpdateCallbackSet);
        sCallbackLock.unlock();
    }

    public static void RemoveDualSimStateFunctionPointer(long callback) {
        sCallbackLock.lock();
        if (dualSimstateUpdateCallbackSet == null) {
            sCallbackLock.unlock();
            return;
        }
        dualSimstateUpdateCallbackSet.remove(callback);
        Log.d(TAG, "setDualSimStateFunctionPointer, callback: " + callback);
        sCallbackLock.unlock();
    }

    /**
     * On API 23 and later, under the lock, converts each slot to its network handle (0 when
     * empty). Each state pointer gets (Wi-Fi, cellular) and each dual-SIM pointer gets (cellular,
     * dual-SIM). Example: Wi-Fi handle H with no cellular network sends (H, 0) to every state
     * pointer.
     */
    public static void updateMultinetorkState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sCallbackLock.lock();
            try {
                long wifiNet = wifiNetwork == null ? 0 : wifiNetwork.getNetworkHandle();
                long mobileNet = cellularNetwork == null ? 0 : cellularNetwork.getNetworkHandle();
                if (stateUpdateCallbackSet != null) {
                    for (final Long callback : stateUpdateCallbackSet) {
                        NativeUtility.invokeFunctionPointerLongLong(callback, wifiNet, mobileNet);
                    }
                }
                if (dualSimstateUpdateCallbackSet != null) {
                    for (final long callback : dualSimstateUpdateCallbackSet) {
                        // The same dual-SIM handle is recomputed on each pass.
                        long net = dualSimNetwork == null ? 0 : dualSimNetwork.getNetworkHandle();
                        NativeUtility.invokeFunctionPointerLongLong(callback,mobileNet, net);
                    }
                }
            } catch (Throwable t) {
                // A throw from any invocation skips the remaining pointers for this update.
                Log.e(TAG, "updateMultinetorkState, Throwable: " + t.toString());
            }
            // The catch takes every Throwable, so this unlock is reached even when an invocation
            // throws.
            sCallbackLock.unlock();
        }
    }

    /**
     * Returns -1 without any reflection when no dual-SIM pointers are registered. Otherwise it
     * loads a vendor class by name and calls its getInstance and
     * IsPrimaryCellularNetwork(Network), returning that Integer. It also returns -1 when the
     * result is null or any step throws.
     */
    public static int IsPrimaryCellularNetwork(final Network network) {
        boolean notEmpty = true;
        // The lock covers only the emptiness check and is released before the reflective call.
        sCallbackLock.lock();

        if (dualSimstateUpdateCallbackSet == null || dualSimstateUpdateCallbackSet.isEmpty()) {
            notEmpty = false;
        }
        sCallbackLock.unlock();
        if (!notEmpty) {
            return -1;
        }
        try {
            Class linkKitClass = Class.forName("com.oppo.LinkKit.LinkKitImpl");
            Method getInstance = linkKitClass.getDeclaredMethod("getInstance");
            Object linkKit = getInstance.invoke(null);
            Method isPrimaryCellularNetwork = linkKitClass.getDeclaredMethod("IsPrimaryCellularNetwork", Network.class);
            Object retObj = isPrimaryCellularNetwork.invoke(linkKit, network);
            if (retObj != null) {
                return (Integer) retObj;
            }
        } catch (Throwable t) {
        }
        return -1;
    }
}
