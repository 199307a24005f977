/*
 * Provides static entry points that forward to the first ICrash registered through
 * SetCrashInstance. Until one is registered, IsEnable and AddTags fall back by reflection to a
 * class loaded by name at class init, reading its static field "enable" and calling its static
 * AddTags. AddTag uses that fallback through AddTags, and every other call does nothing or returns
 * "".
 */
package com.welteren.crashlytics;

import android.app.Activity;
import android.util.Log;

import com.privotix.unityplugin.AppInfo;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class CrashMgr {
    /**
     * Set once by SetCrashInstance and never cleared.
     */
    private static ICrash sCrash;
    /**
     * Stays null if the class cannot be loaded, which makes the fallbacks return false or do
     * nothing.
     */
    private static Class<?> clazzGPM = null;
    private static Method addTagMethod;

    static {
        try {
            clazzGPM = Class.forName("com.weltara.sdk.gsdk.crash.GPM");
        } catch (Throwable t) {
            if (AppInfo.isDebugMode()) {
                Log.d("CrashMgr", "load GPM class Exception:" + t);
            }
        }
    }

    public static void SetDebug(boolean debug) {
        if (null == sCrash) return;
        sCrash.setDebug(debug);
    }

    /**
     * Any reflection failure, such as a missing field, leaves the result false.
     */
    public static boolean IsEnable() {
        if (null == sCrash) {
            boolean ret = false;
            if (null != clazzGPM) {
                try {
                    Field enable = clazzGPM.getDeclaredField("enable");
                    enable.setAccessible(true);
                    ret = enable.getBoolean(null);
                } catch (Throwable t) {
                    if (AppInfo.isDebugMode()) {
                        Log.d("CrashMgr", "IsEnable, Exception:" + t);
                    }
                }
            }
            return ret;
        }
        return sCrash.isEnable();
    }

    public static void SetEnable(boolean enable) {
        if (null == sCrash) return;
        sCrash.setEnable(enable);
    }

    public static void SetEnable(int enable) {
        if (null == sCrash) return;
        sCrash.setEnable(enable != 0);
    }

    public static void AddTags(String tags) {
        if (null == sCrash) {
            if (null != clazzGPM) {
                try {
                    // The method lookup is cached after the first success and reused by later
                    // calls.
                    if (null == addTagMethod) {
                        addTagMethod = clazzGPM.getDeclaredMethod("AddTags", String.class);
                    }
                    addTagMethod.invoke(null, tags);
                } catch (Throwable t) {
                    if (AppInfo.isDebugMode()) {
                        Log.d("CrashMgr", "AddTags, Exception:" + t);
                    }
                }
            }
            return;
        }
        sCrash.addTags(tags);
    }

    public static void AddTag(String key, String value) {
        if (null == sCrash) {
            // Wraps the pair as a one-entry JSON object, e.g. ("lvl","5") gives {"lvl":"5"}, the
            // form AddTags takes; quotes and backslashes in either are escaped.
            String tags = "{" + JSONObject.quote(key) + ":" + JSONObject.quote(value) + "}";
            AddTags(tags);
            return;
        }
        sCrash.addTag(key, value);
    }

    public static String GetDeviceId() {
        if (null == sCrash) {
            return "";
        }
        return sCrash.getDeviceId();
    }

    public static void InitConfig(Activity activity, String config) {
        if (null == sCrash) return;
        sCrash.initConfig(activity, config);
    }

    public static void SetUserId(String userId) {
        if (null == sCrash) return;
        sCrash.setUserId(userId);
    }

    /**
     * The first non-null instance wins and later calls are ignored; passing null leaves the slot
     * open for a later call.
     */
    public static void SetCrashInstance(ICrash crash) {
        if (null != sCrash) return;
        sCrash = crash;
    }
}
