/*
 * Holds process-wide reporting values: a startup time stored and read by callers, plus two
 * player-prefs flags read lazily and cached in statics.
 */
package com.privotix.unityplugin.report;

import android.app.Activity;

import com.privotix.unityplugin.UnityPlayerPrefs;

public class client_report_init {
    
    private static long mStartupTime = 0;

    public static void SetStartupTime(long startupTime) {
        mStartupTime = startupTime;
    }

    public static long GetStartupTime() {
        return mStartupTime;
    }

    /**
     * -1 means not yet read; the pref is read once and cached, and only the value 1 selects the
     * first label.
     */
    private static int sLaunchFromApp = -1;
    public static String getLaunchFromApp(Activity activity) {
        if (sLaunchFromApp == -1) {
            sLaunchFromApp = UnityPlayerPrefs.getInt(activity, "__is_launch_from_mcgg__", 0);
        }
        return (sLaunchFromApp == 1) ? "MCGG" : "ML";
    }

    /**
     * -1 means not yet read. The first read that finds 1 removes the pref, so the flag stays true
     * for this process but reads false on the next launch.
     */
    private static int mLinkToMLBBReportOn = -1;
    public static boolean IsLinkToMLBBReportOn(Activity activity) {
        if (mLinkToMLBBReportOn != -1) {
            return (mLinkToMLBBReportOn == 1) ? true : false;
        } 

        mLinkToMLBBReportOn = UnityPlayerPrefs.getInt(activity, "NLReportWhenLinkToMLBB", 0);
        if (mLinkToMLBBReportOn == 1) {
            UnityPlayerPrefs.remove(activity, "NLReportWhenLinkToMLBB");
            return true;
        }
        return false;
    }
}
