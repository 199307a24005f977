/*
 * Works out a set of device identifiers, caches them in static fields and starts a native login
 * library with the result. init copies the library through DynamicSOLoader and sets a flag, and
 * start refuses to run until that flag is set, then loads the library and passes a device ID to
 * nativeStart. getDeviceID adds a channel prefix to getDeviceUniqueIdentifier, which reads a value
 * saved under one of two Unity preference keys or builds one from getDeviceUniqueID, getAndroidID
 * and getAdvertisingID. Each getter returns its field once it is non-empty, and every lookup needs
 * getCurrentActivity to return an activity.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.privotix.unityplugin.utils.HashUtils;
import com.lanrevo.sdk.DeviceInformation;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Utility class for the native login library and the device identifiers.
 */
public class NativeLogin {

    private static final String TAG = "NativeLogin";

    // The login dynamic library
    public static final String LibName = "liblogin";

    // The container for storing device ID
    private static String mDeviceID = "";
    /**
     * Built once and then saved in Unity preferences, so it stays the same across launches; an
     * empty value means it has not been resolved yet.
     */
    private static String mDeviceUniqueIdentifier = "";
    /**
     * Holds the lowercase hash of whichever source won in getDeviceUniqueID: the telephony device
     * ID, ANDROID_ID or the wlan0 MAC.
     */
    private static String mDeviceUniqueID = "";
    private static String mMacAddress = "";
    /**
     * Holds "none" until the helper thread in getAndroidID stores a real value.
     */
    private static String mAndroidID = "";
    private static String mAdvertisingID = "";
    private static String mAppSetID = "";
    private static String mOAID = "";
    private static String mDRMID = "";

    /// The flag indicating 'Log' is enabled or not
    private static boolean mLoggable = false;
    /**
     * Gates almost every log in this class; the "not initialized" error in start is logged even
     * when this is off.
     */
    public static void setLoggable(boolean loggable) { mLoggable = loggable; }

    // The flag indicating initialization of the login utility
    private static boolean mInitialized = false;

    /**
     * copy only changes the wording of the failure log, because copyDynamicLibrary gets just the
     * library name. mInitialized stays false on failure or on a throw, and nothing here sets it
     * back to false once it is true.
     */
    public static void init(boolean copy) {
        try {
            if (DynamicSOLoader.getInstance().copyDynamicLibrary(LibName)) {
                mInitialized = true;
            }
            else {
                if (mLoggable) {
                    Log.w(TAG, "init, " + (copy ? "copy" : "move") + ", failed: " + LibName);
                }
            }
        }
        catch (Throwable e) {
            if (mLoggable) {
                Log.e(TAG, "init, Throwable: " + e.toString());
            }
        }
    }

    public static boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Loads the native login library and starts it.
     */
    public static void start(String deviceID) {
        // start only works after init has succeeded.
        if (!mInitialized) {
            Log.e(TAG, "start, not initialized");
            return;
        }
        try {
            // The library has to be loaded before nativeStart, whose implementation lives in it;
            // otherwise the native call throws a link error, which the catch below swallows.
            DynamicSOLoader.getInstance().loadDynamicLibrary(LibName);
            nativeStart(deviceID);
        }
        catch (Throwable e) {
            if (mLoggable) {
                Log.e(TAG, "start, Throwable: " + e.toString());
            }
        }
    }

    /**
     * Get Device ID
     */
    public static String getDeviceID() {
        // Check if already exists
        if (mDeviceID != null && !mDeviceID.isEmpty()) {
            return mDeviceID;
        }
        try {
            // Without the unique identifier (e.g. no activity yet) nothing is cached, and "" tells
            // the caller to ask again.
            String identifier = getDeviceUniqueIdentifier();
            if (identifier == null || identifier.isEmpty()) {
                return "";
            }
            // Example: a channel containing "and_test" gives "and_test_" + identifier, and
            // "official" gives "and_" + identifier. A null channel throws in contains, the catch
            // logs it and mDeviceID stays empty.
            String channel= AppInfo.getChannel();
            if (channel.contains("and_test")) {
                mDeviceID = "and_test_" + identifier;
            }
            else if (channel.contains("and_taptap_test")) {
                mDeviceID = "and_taptest_" + identifier;
            }
            else {
                mDeviceID = "and_" + identifier;
            }
        } catch (Throwable e) {
            if (mLoggable) {
                Log.e(TAG, "getDeviceID, Throwable: " + e.toString());
            }
        }
        if (mLoggable) {
            Log.d(TAG, "getDeviceID, ret: " + mDeviceID);
        }
        return mDeviceID;
    }

    /**
     * Get Device Unique Identifier
     */
    public static String getDeviceUniqueIdentifier() {
        // Check if already exists
        if (mDeviceUniqueIdentifier != null && !mDeviceUniqueIdentifier.isEmpty()) {
            return mDeviceUniqueIdentifier;
        }
        try {
            // Without the activity the saved identifier can't be read, nor a new one saved
            if (getCurrentActivity() == null) {
                return mDeviceUniqueIdentifier;
            }
            // Find from Unity preference of Java
            mDeviceUniqueIdentifier = UnityPlayerPrefs.getString(getCurrentActivity(), "__Java_JsonDeviceID__");
            if (mDeviceUniqueIdentifier == null || mDeviceUniqueIdentifier.isEmpty()) {
                // Find from Unity preference of CSharp
                mDeviceUniqueIdentifier = UnityPlayerPrefs.getString(getCurrentActivity(), "JsonDeviceID");
                if (mDeviceUniqueIdentifier != null && !mDeviceUniqueIdentifier.isEmpty()) {
                    if (mLoggable) {
                        Log.d(TAG, "getDeviceUniqueIdentifier, exists csharp: " + mDeviceUniqueIdentifier);
                    }
                }
            }
            else {
                if (mLoggable) {
                    Log.d(TAG, "getDeviceUniqueIdentifier, exists java: " + mDeviceUniqueIdentifier);
                }
            }
            // Make device unique identifier and save into Unity preference
            if (mDeviceUniqueIdentifier == null || mDeviceUniqueIdentifier.isEmpty()) {
                // Example: if both lookups time out, the result is the hash followed by
                // "nonenone". That string is saved and reused on every later launch.
                mDeviceUniqueIdentifier = getDeviceUniqueID() + getAndroidID() + getAdvertisingID();
                // Writing both keys keeps the Java and C# sides on the same identifier.
                UnityPlayerPrefs.setString(getCurrentActivity(), "__Java_JsonDeviceID__", mDeviceUniqueIdentifier);
                UnityPlayerPrefs.setString(getCurrentActivity(), "JsonDeviceID", mDeviceUniqueIdentifier);
                if (mLoggable) {
                   Log.d(TAG, "getDeviceUniqueIdentifier, save java and csharp: " + mDeviceUniqueIdentifier);
                }
            }
        } catch (Throwable e) {
            if (mLoggable) {
                Log.e(TAG, "getDeviceUniqueIdentifier, Throwable: " + e.toString());
            }
        }
        if (mLoggable && (mDeviceUniqueIdentifier == null || mDeviceUniqueIdentifier.isEmpty())) {
            Log.e(TAG, "getDeviceUniqueIdentifier, ret: " + mDeviceUniqueIdentifier);
        }
        return mDeviceUniqueIdentifier;
    }

    /**
     * Get Device Unique ID
     */
    public static String getDeviceUniqueID() {
        // Check if already exists
        if (mDeviceUniqueID != null && !mDeviceUniqueID.isEmpty()) {
            return mDeviceUniqueID;
        }
        // Without the activity no ID can be read yet; nothing is cached, so the next call tries again
        if (getCurrentActivity() == null) {
            return mDeviceUniqueID;
        }
        // Try to assign Unique ID
        boolean isTryID = false;
        try {
            // A throw here, such as a SecurityException when the phone-state permission is
            // missing, is caught below and sets isTryID.
            TelephonyManager tm = (TelephonyManager) getCurrentActivity().getSystemService(Context.TELEPHONY_SERVICE);
            mDeviceUniqueID = tm.getDeviceId();
            if (mLoggable) {
                Log.d(TAG, "getDeviceUniqueID, getDeviceId: " + mDeviceUniqueID);
            }
        } catch (Throwable e) {
            if (mLoggable) {
                Log.w(TAG, "getDeviceUniqueID, getDeviceId, Throwable: " + e.toString());
            }
            // When isTryID is set, the ANDROID_ID step is skipped and the wlan0 MAC becomes the
            // only fallback.
            isTryID = true;
        }
        try {
            // Treat a missing ID as empty
            if (mDeviceUniqueID == null) {
                mDeviceUniqueID = "";
            }
            // The device ID was read but is empty, use ANDROID_ID
            if (!isTryID && mDeviceUniqueID.isEmpty()) {
                try {
                    mDeviceUniqueID = android.provider.Settings.Secure.getString(getCurrentActivity().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                    if (mLoggable) {
                        Log.d(TAG, "getDeviceUniqueID, ANDROID_ID: " + mDeviceUniqueID);
                    }
                } catch (Throwable e) {
                    if (mLoggable) {
                        Log.w(TAG, "getDeviceUniqueID, ANDROID_ID, Throwable: " + e.toString());
                    }
                }
                // Treat a missing ID as empty
                if (mDeviceUniqueID == null) {
                    mDeviceUniqueID = "";
                }
            }
            // The all are empty, use the WLAN0 MAC address
            if (mDeviceUniqueID.isEmpty()) {
                // This default is what gets hashed if the file can't be opened. If readLine
                // returns null instead, the replace below throws, the outer catch takes it and an
                // empty ID goes on to be hashed.
                String macAddress = "00000000000000000000000000000000";
                BufferedReader macReader = null;
                try {
                    macReader = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"));
                    macAddress = macReader.readLine();
                } catch (Throwable e) {
                    if (mLoggable) {
                        Log.w(TAG, "getDeviceUniqueID, wlan0, Throwable: " + e.toString());
                    }
                } finally {
                    try {
                        if (macReader != null) {
                            macReader.close();
                        }
                    } catch (Throwable e) {
                    }
                }
                // Example: "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
                mDeviceUniqueID = macAddress.replace(":", "");
                if (mLoggable) {
                    Log.d(TAG, "getDeviceUniqueID, wlan0: " + mDeviceUniqueID);
                }
            }
        } catch (Throwable e) {
            if (mLoggable) {
                Log.e(TAG, "getDeviceUniqueID, Throwable: " + e.toString());
            }
        }
        try {
            // Make md5 hash string
            mDeviceUniqueID = HashUtils.MD5(mDeviceUniqueID).toLowerCase();
        } catch (Throwable e) {
            if (mLoggable) {
                Log.e(TAG, "getDeviceUniqueID, MD5, Throwable: " + e.toString());
            }
        }
        if (mLoggable) {
            Log.d(TAG, "getDeviceUniqueID, ret: " + mDeviceUniqueID);
        }
        return mDeviceUniqueID;
    }

    /**
     * Get Android ID
     */
    public static String getAndroidID() {
        // Check if already exists
        if (mAndroidID != null && !mAndroidID.isEmpty()) {
            return mAndroidID;
        }
        try {
            // Set before the worker starts, so a timeout returns "none". Because "none" is
            // non-empty, the check above then returns it on every later call.
            mAndroidID = "none";
            // The latch lets the caller wait for the worker up to a limit. The worker is not
            // stopped on timeout and keeps polling until DeviceInformation finishes.
            final CountDownLatch latch = new CountDownLatch(1);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Wait the DeviceInformation is finished
                        while (!DeviceInformation.IsFinished()) {
                            try {
                                // Polls every 10 ms, and with logging on it writes one debug line
                                // per poll.
                                Thread.sleep(10);
                            } catch (Throwable ex) {
                            }
                            if (mLoggable) {
                                Log.d(TAG, "getAndroidID, waiting for DeviceInformation...");
                            }
                        }
                        String value = DeviceInformation.GetParams("android_id");
                        // Check if get value
                        if (value != null && !value.isEmpty()) {
                            mAndroidID = value;
                        }
                    } finally {
                        // Signal finished
                        latch.countDown();
                    }
                }
            }).start();
            // Wait finish
            latch.await(2, TimeUnit.SECONDS);
        } catch (Throwable e) {
            if (mLoggable) {
               Log.e(TAG, "getAndroidID, Throwable: " + e.toString());
            }
        }
        if (mLoggable) {
            Log.d(TAG, "getAndroidID, ret: " + mAndroidID);
        }
        return mAndroidID;
    }

    /**
     * Get Advertising ID
     */
    public static String getAdvertisingID() {
        // Check if already exists
        if (mAdvertisingID != null && !mAdvertisingID.isEmpty()) {
            return mAdvertisingID;
        }
        try {
            // Same pattern as getAndroidID, but reads "gps_adid" and waits up to 3 seconds.
            mAdvertisingID = "none";
            final CountDownLatch latch = new CountDownLatch(1);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Wait the DeviceInformation is finished
                        while (!DeviceInformation.IsFinished()) {
                            try {
                                Thread.sleep(10);
                            } catch (Throwable ex) {
                            }
                            if (mLoggable) {
                                Log.d(TAG, "getAdvertisingID, waiting for DeviceInformation...");
                            }
                        }
                        String value = DeviceInformation.GetParams("gps_adid");
                        // Check if get value
                        if (value != null && !value.isEmpty()) {
                            mAdvertisingID = value;
                        }
                    } finally {
                        // Signal finished
                        latch.countDown();
                    }
                }
            }).start();
            // Wait finish
            latch.await(3, TimeUnit.SECONDS);
        } catch (Throwable e) {
            if (mLoggable) {
               Log.e(TAG, "getAdvertisingID, Throwable: " + e.toString());
            }
        }
        if (mLoggable) {
            Log.d(TAG, "getAdvertisingID, ret: " + mAdvertisingID);
        }
        return mAdvertisingID;
    }

    private static Activity mCurrentActivity = null;
    /**
     * Caches the first non-null activity and never refreshes it. Until UnityBridge supplies one,
     * this returns null and the identifier getters return empty without caching anything.
     */
    public static Activity getCurrentActivity() {
        if (mCurrentActivity != null) {
            return mCurrentActivity;
        }
        try {
            mCurrentActivity = UnityBridge.getCurrentActivity();
        }
        catch (Throwable e) {
            if (mLoggable) {
                Log.e(TAG, "getCurrentActivity, Throwable: " + e.toString());
            }
        }
        return mCurrentActivity;
    }

    // Native Methods

    private native static void nativeStart(String deviceID);
}
