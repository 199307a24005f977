/*
 * Asks the MSDK server for a device id and hands it to NetworkManager, which then sends it on
 * every later request. getDid builds a body from the configured app_id, the Android ID and the
 * cached Google advertising ID, then posts it asynchronously to the configured domain plus PATH.
 * The did is stored only when the reply has code 0 and a non-empty "did" field; every other
 * outcome is just logged.
 */
package com.cynorix.msdk;

import android.text.TextUtils;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.network.Callback;
import com.cynorix.msdk.core.network.NetworkManager;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.cynorix.msdk.core.util.BaseUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 原生层没有给出 DID 时向服务器 domain + /did/v1/get 申请，之后的请求都带上它
 */
public class DidManager {
    private static final String TAG = "[MSDK]DidManager";
    private static final String PATH = "/did/v1/get";
    private static final DidManager INSTANCE = new DidManager();

    public static DidManager getInstance() {
        return INSTANCE;
    }

    public void getDid() {
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", AppConfigManager.getAppConfig("app_id"));
        params.put("android_id", ShareDeviceUtils.getInstance().GetAndroidId());
        params.put("gaid", ShareDeviceUtils.getInstance().GetGoogleAdId());
        // Passing false signs with the msdk key; an empty domain makes NetworkManager call
        // onFailed without sending anything.
        NetworkManager.getInstance().requestPost(params, (String) AppConfigManager.getAppConfig("domain"), PATH, false, new Callback() {
            @Override
            public void onSuccess(int retcode, String message, String result, String reqid, int ver, String requestBody) {
                String did = "";
                try {
                    // A result that is not a JSON object leaves did empty, and the check below
                    // then treats the reply as a failure.
                    did = new JSONObject(result).optString("did");
                } catch (Exception e) {
                }
                if (retcode == 0 && !TextUtils.isEmpty(did)) {
                    NetworkManager.getInstance().setDid(did);
                } else {
                    BaseUtil.MSDKLogE(TAG, "getDid retcode=" + retcode + " " + message);
                }
            }

            @Override
            public void onFailed(int http_status, String error, String reqid, String requestBody) {
                BaseUtil.MSDKLogE(TAG, "getDid failed: " + error + " reqId:" + reqid);
            }
        });
    }
}
