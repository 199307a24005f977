/*
 * Static device lookups that do not throw to the caller: failures are caught and turned into "" or
 * -1. getMcc and getMnc both split the operator string that getNetworkOperator reads from
 * TelephonyManager, each querying it afresh.
 */
package com.privotix.unityplugin.device;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Device lookups. Each one gives an empty value (or -1) when the system does not answer.
 */
public class Util {
    public static String getAndroidId(Activity activity) {
        try {
            String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            return (androidId == null) ? "" : androidId;
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getCPUType(Activity activity) {
        return (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) ? Build.SUPPORTED_ABIS[0] : "";
    }

    /**
     * The operator code is MCC (3 digits) then MNC, e.g. "310260" gives mcc "310" and mnc "260".
     */
    public static String getMcc(Context context) {
        String operator = getNetworkOperator(context);
        // A string shorter than three characters gives ""; exactly "310" gives mcc "310" and, in
        // getMnc, mnc "".
        return (operator.length() >= 3) ? operator.substring(0, 3) : "";
    }

    public static String getMnc(Context context) {
        String operator = getNetworkOperator(context);
        return (operator.length() > 3) ? operator.substring(3) : "";
    }

    /**
     * TelephonyManager.NETWORK_TYPE_*, or -1 when it cannot be read (it needs READ_PHONE_STATE).
     */
    public static long getNetworkType(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // From Android N (API 24) getDataNetworkType is used, before it getNetworkType; a
            // SecurityException or a null manager lands in the catch and gives -1.
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? tm.getDataNetworkType() : tm.getNetworkType();
        } catch (Throwable e) {
            return -1;
        }
    }

    private static String getNetworkOperator(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = tm.getNetworkOperator();
            // A null operator becomes "", so the length checks in getMcc and getMnc need no null
            // check.
            return (operator == null) ? "" : operator;
        } catch (Throwable e) {
            return "";
        }
    }
}
