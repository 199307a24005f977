/*
 * Sends a single launch report holding the error text passed by the caller, version data, device
 * identity and channel, stamped with elapsed time since client_report_init's startup time. A
 * stored string setting, read once and cached, can switch it off. Device fields come from
 * DeviceInformation first and from Util when that returns nothing.
 */
package com.privotix.unityplugin.report;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

import com.privotix.unityplugin.AppInfo;
import com.privotix.unityplugin.UnityPlayerPrefs;
import com.privotix.unityplugin.device.Util;
import com.lanrevo.sdk.DeviceInformation;

public class client_loginv2_start {
    /**
     * -1 means not yet read; afterwards 1 is on and 0 is off for the rest of the process.
     */
    private static int mReportOn = -1;

    public static void Report(Activity activity, String errmsg) {
        if (mReportOn == -1) {
            String conf = UnityPlayerPrefs.getString(activity, "__client_loginv2_start_Report__", "");
            // Only the exact string "0" disables reporting; an absent setting (empty default),
            // null or any other text leaves it on.
            if (conf == null || !conf.contentEquals("0")) {
                mReportOn = 1;
            } else {
                mReportOn = 0;
            }
        }
        if (mReportOn == 0) {
            return;
        }

        try {
            // Each device field prefers DeviceInformation and uses the Util value when the result
            // is null or empty.
            String AndroidId = DeviceInformation.GetParams("android_id");
            if (AndroidId == null || AndroidId.isEmpty()) {
                AndroidId = Util.getAndroidId(activity);
            }
            String DeviceModel = DeviceInformation.GetParams("device_name");
            if (DeviceModel == null || DeviceModel.isEmpty()) {
                DeviceModel = Util.getDeviceModel();
            }
            String Manufacturer = DeviceInformation.GetParams("device_manufacturer");
            if (Manufacturer == null || Manufacturer.isEmpty()) {
                Manufacturer = Util.getManufacturer();
            }
            long loginTime = SystemClock.elapsedRealtime() - client_report_init.GetStartupTime();
            String version = AppInfo.getRealVersion();
            String ClientGameVersion = AppInfo.getClientGameVersion();
            long LaunchCount = AppInfo.getLaunchCount();
            String CPUType = Util.getCPUType(activity);
            String channel = AppInfo.getChannel();
            String uuid = AppInfo.getAppUUID(activity);
            long clickId = AppInfo.getAppClickId();
            int cclass = AppInfo.getCClass();
            int IfCClass = AppInfo.getIfCClass();
            // Model and manufacturer share one field joined by '&'. errmsg is placed as given into
            // the fourth field, and the field after channel is left empty.
            String data = "2|" + version + "|" + ClientGameVersion + "|" + errmsg + "|" + LaunchCount + "|" + AndroidId + "|" + CPUType + "|" + DeviceModel + "&" + Manufacturer + "|" + channel + "||" + uuid + "|" + clickId + "|" + cclass + "|" + IfCClass;
            ReportManager.Send(AppInfo.getNativeZoneId(), AppInfo.getNativeAccountId(), 0, loginTime, "client_loginv2_start", data);
        } catch (Throwable throwable) {
            // Failures are only logged, so the caller never receives an exception from reporting.
            Log.e("client_loginv2_start", "Report, Throwable: " + throwable.toString());
        }
    }
}
