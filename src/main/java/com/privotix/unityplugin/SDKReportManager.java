package com.privotix.unityplugin;

import android.content.Context;

import com.privotix.common.report.ReportManager;

import org.json.JSONObject;

import java.util.Map;

/**
 * Reports that the plug-ins make themselves, sent through the TCP report channel (common ReportManager).
 */
public class SDKReportManager {
    private static final SDKReportManager sInstance = new SDKReportManager();

    public static SDKReportManager getInstance() {
        return sInstance;
    }

    /**
     * A push message's data as one JSON object, under the prefix "client_fcm_push".
     */
    public void reportFCMPush(Context context, Map<String, String> datas) {
        ReportManager.Send(AppInfo.getNativeZoneId(), AppInfo.getNativeAccountId(), 0, 0, "client_fcm_push", new JSONObject(datas).toString());
    }
}
