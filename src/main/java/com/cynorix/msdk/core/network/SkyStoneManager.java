/*
 * Posts the app id, device IDs, a retry flag and a SHA-256 hex digest of accountInfo (sent instead
 * of the raw value), then reports the outcome to an AWSLogCallback. On reply code 0 it stores the
 * raw accountInfo under "sky_stone_param" in the app preferences.
 * ShareDeviceUtils.isValidSkyStoneParam later compares that stored value with the device IDs.
 */
package com.cynorix.msdk.core.network;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.util.BaseUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * SkyStone：把设备参数 (账号信息取 SHA-256) 上报到 domain + /skystone/v1/post，成功后记下参数
 */
public class SkyStoneManager {
    private static final String TAG = "[MSDK]SkyStoneManager";
    private static final String PATH = "/skystone/v1/post";
    private static final SkyStoneManager INSTANCE = new SkyStoneManager();

    public static SkyStoneManager getInstance() {
        return INSTANCE;
    }

    /**
     * A missing SHA-256 or a null accountInfo throws before anything is sent, and then the
     * callback is never called.
     */
    public void skyStonePost(String appId, final String accountInfo, String androidId, String googleAdId, final AWSLogCallback callback, boolean isRetry) throws Exception {
        StringBuilder hex = new StringBuilder();
        // The digest is written as 64 lowercase hex characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(accountInfo.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", appId);
        params.put("account_info", hex.toString());
        params.put("android_id", androidId);
        params.put("gaid", googleAdId);
        params.put("retry", isRetry);
        NetworkManager.getInstance().requestPost(params, (String) AppConfigManager.getAppConfig("domain"), PATH, false, new Callback() {
            @Override
            public void onSuccess(int retcode, String message, String result, String reqid, int ver, String requestBody) {
                // A non-zero code or a transport failure calls onFailed and leaves the stored
                // value unchanged.
                if (retcode == 0) {
                    AppConfigManager.setAppStringValue("sky_stone_param", accountInfo);
                    callback.onSuccess();
                } else {
                    BaseUtil.MSDKLogE(TAG, "skyStonePost retcode=" + retcode + " " + message);
                    callback.onFailed();
                }
            }

            @Override
            public void onFailed(int http_status, String error, String reqid, String requestBody) {
                BaseUtil.MSDKLogE(TAG, "skyStonePost failed: " + error + " reqId:" + reqid);
                callback.onFailed();
            }
        });
    }
}
