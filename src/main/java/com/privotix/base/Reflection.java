package com.privotix.base;

import android.util.Log;

public final class Reflection {
    private static final String TAG = "Reflection";

    private static boolean mLoggable = false;

    private Reflection() {
    }

    /**
     * Slash-separated names such as "com/privotix/base/Reflection" are turned into dotted form first.
     * If loading fails, the method returns null instead of throwing.
     */
    public static Class<?> findClass(String clazzName) {
        Class<?> ret = null;
        try {
            ret = Class.forName(clazzName.replace("/", "."));
            if (mLoggable) {
                Log.d(TAG, "findClass, clazzName: " + clazzName + ", ret: " + ret.toString());
            }
        } catch (Throwable throwable) {
            if (mLoggable) {
                Log.e(TAG, "findClass, Throwable: " + throwable.toString());
            }
        }
        return ret;
    }
}
