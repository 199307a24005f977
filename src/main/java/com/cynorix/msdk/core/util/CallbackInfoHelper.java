/*
 * Builds a JSON string of user and device details for callbacks. It starts from the object
 * returned by MSDKUserInfoManager and adds the app id from AppConfigManager, the Android id and
 * advertising id from ShareDeviceUtils, and a timestamp.
 */
package com.cynorix.msdk.core.util;

import com.cynorix.msdk.MSDKUserInfoManager;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;

import org.json.JSONObject;

/**
 * CallbackInfo：游戏交给归因/支付回调的设备与用户信息 (JSON)
 */
public class CallbackInfoHelper {
    private static final CallbackInfoHelper INSTANCE = new CallbackInfoHelper();

    public static CallbackInfoHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Any exception from the lookups or the JSON puts reaches the caller, and no string is
     * returned.
     */
    public String generateCallbackInfo() throws Exception {
        JSONObject info = MSDKUserInfoManager.getInstance().getUserInfo();
        info.put("app_id", AppConfigManager.getAppConfig("app_id"));
        info.put("android_id", ShareDeviceUtils.getInstance().GetAndroidId());
        info.put("gaid", ShareDeviceUtils.getInstance().GetGoogleAdId());
        // The timestamp is milliseconds since the epoch, taken when the string is built.
        info.put("ts", System.currentTimeMillis());
        return info.toString();
    }
}
