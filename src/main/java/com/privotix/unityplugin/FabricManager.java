/*
 * Static entry point for crash and ANR reporting. Init installs the uncaught-exception handler
 * manager and the ANR handler once, copying the current debug flag into both. GetUncaughtException
 * later reads back what those handlers stored and trims it to a short excerpt. The user-detail
 * setters only log, and useGPM reports whether CrashMgr is enabled. SetDebug must run before Init
 * for the handlers to receive the flag.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.welteren.crashlytics.CrashMgr;

import java.util.HashMap;

public class FabricManager {
    private static final String TAG = "FabricManager";

    /**
     * Read by every logging branch here, and copied into both handlers only at Init time, so later
     * SetDebug calls do not reach them.
     */
    private static boolean mDebug = false;
    /**
     * Set only after both handlers install without throwing; the catch in Init resets it, so a
     * failed Init is attempted again on the next call.
     */
    private static boolean mIsFabricInitialized = false;
    /**
     * Character cap on the excerpt that cutLog returns.
     */
    private static int MAX_REPORT_LOG_LENGTH = 1500;

    /************************************custom api begin*****************************************/
    public static void SetDebug(boolean debug) {
        if (debug) {
            Log.d(TAG, "SetDebug: true");
        }
        // Changing this after Init affects only this class's own logging.
        mDebug = debug;
    }

    /************************************basis api begin*****************************************/
    public static void Init(Context context) {
        try {
            // Once both handlers are installed, repeat calls do nothing.
            if (!mIsFabricInitialized) {
                if (mDebug) {
                    Log.d(TAG, "Init, context: " + context + ", debug: " + mDebug);
                }
                /*********** ExceptionHandler *******************/
                ExceptionHandlerManager.SetDebug(mDebug);
                ExceptionHandlerManager.Install(context);

                /**********  ANRHandler  ****************/
                ANRHandler.getInstance().setDebug(mDebug);
                ANRHandler.getInstance().install(context);
                mIsFabricInitialized = true;
            }
        } catch (Throwable t) {
            // A throw from either install leaves the flag false, even if the exception handler was
            // already installed before the ANR step failed.
            mIsFabricInitialized = false;
            // Errors here are logged under Utile's debug switch rather than mDebug.
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "Init, Throwable: " + t.toString());
            }
        }
    }

    public static void SetUserIdentifier(String identifier) {
        try {
            if (mDebug) {
                Log.d(TAG, "SetUserIdentifier, identifier: " + identifier);
            }
        } catch (Throwable t) {
            if (mDebug) {
                Log.e(TAG, "SetUserIdentifier, Throwable: " + t.toString());
            }
        }
    }

    public static void SetUserName(String name) {
        try {
            if (mDebug) {
                Log.d(TAG, "SetUserName, name: " + name);
            }
        } catch (Throwable t) {
            if (mDebug) {
                Log.e(TAG, "SetUserName, Throwable: " + t.toString());
            }
        }
    }

    public static void SetUserEmail(String email) {
        try {
            if (mDebug) {
                Log.d(TAG, "SetUserEmail, email: " + email);
            }
        } catch (Throwable t) {
            if (mDebug) {
                Log.e(TAG, "SetUserEmail, Throwable: " + t.toString());
            }
        }
    }

    public static void CustomEvent(String eventName, HashMap eventData) {

    }

    public static void OnLowMemory(Context context, String time) {

    }

    public static void SetLowMemoryReportEnabled(boolean enabled) {

    }

    /************************************ExceptionHandler & ANRHandler, private api begin*****************************************/
    public static String GetUncaughtException(boolean getAll) {
        // A crash log takes precedence; the ANR log is read only when the exception manager
        // returns null or empty, and "" is returned when both are empty.
        String strLog;
        /******** ExceptionHandler *******/
        strLog = ExceptionHandlerManager.GetUncaughtException(getAll);
        if (strLog != null && !strLog.isEmpty()) {
            return cutLog(strLog, "stackTrace: ");
        }
        /****** ANRHandler ******/
        strLog = ANRHandler.getInstance().getANRInfo(getAll);
        if (strLog != null && !strLog.isEmpty()) {
            return cutLog(strLog, "anrTrace: ");
        }
        return "";
    }

    /**
     * Returns up to MAX_REPORT_LOG_LENGTH characters starting at the first occurrence of marker,
     * or at 0 if marker is absent. Example: marker at index 40 in a 3000-character msg gives
     * substring(40, 1540); the same marker in a 500-character msg gives substring(40, 500). An
     * empty or null msg or marker gives "".
     */
    private static String cutLog(String msg, String marker) {
        String value = "";
        if (!TextUtils.isEmpty(msg) && !TextUtils.isEmpty(marker)) {
            int startIndex = msg.indexOf(marker);
            startIndex = startIndex == -1 ? 0 : startIndex;
            int endIndex = Math.min(startIndex + MAX_REPORT_LOG_LENGTH, msg.length());
            value = msg.substring(startIndex, endIndex);
        }
        return value;
    }

    /**
     * Result comes straight from CrashMgr.IsEnable(); the debug flag only adds a log line.
     */
    public static boolean useGPM() {
        boolean ret = CrashMgr.IsEnable();
        if (mDebug) {
            Log.d(TAG, "useGPM(useCrashlytics), ret:" + ret);
        }
        return ret;
    }
}
