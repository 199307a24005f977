/*
 * Holds process-wide SDK state in volatile statics: the Activity that XLogger uses to find its
 * file directory, and a switch that gates debug logcat output, while error output is always
 * written.
 */
package com.cynorix.msdk.core.util;

import android.app.Activity;
import android.util.Log;

/**
 * MSDK公共工具：日志开关与默认 Activity
 */
public class BaseUtil {
    private static volatile Activity sDefaultActivity;
    private static volatile boolean sShowLog = false;

    public static void setDefaultActivity(Activity activity) {
        sDefaultActivity = activity;
    }

    public static Activity getDefaultActivity() {
        return sDefaultActivity;
    }

    public static void setShowLog(boolean isShow) {
        sShowLog = isShow;
    }

    // 调试日志只在打开日志开关后输出
    public static void MSDKLogD(String tag, String msg) {
        if (sShowLog) {
            Log.d(tag, msg);
        }
    }

    public static void MSDKLogE(String tag, String msg) {
        Log.e(tag, msg);
    }
}
