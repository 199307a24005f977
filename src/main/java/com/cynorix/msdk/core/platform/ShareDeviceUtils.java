/*
 * Supplies the Android ID and the Google advertising ID for requests. The advertising ID is looked
 * up once, by reflection, on a thread started when the singleton is created. So GetGoogleAdId
 * returns "" until that lookup finishes, and keeps "" if it fails.
 */
package com.cynorix.msdk.core.platform;

import android.app.Activity;
import android.provider.Settings;
import android.text.TextUtils;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.util.BaseUtil;

/**
 * 设备标识：Android ID 与 Google 广告 ID
 */
public class ShareDeviceUtils {
    private static final String TAG = "[MSDK]ShareDeviceUtils";
    private static final ShareDeviceUtils INSTANCE = new ShareDeviceUtils();

    private volatile String googleAdId = "";

    private ShareDeviceUtils() {
        // 广告 ID 不能在主线程读取：后台读一次并缓存；没有 Google Play 服务时为空
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Loading the class by name means no compile-time link to Play services; if
                    // the class is absent, the catch logs it and the ID stays empty.
                    Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                    Object info = client.getMethod("getAdvertisingIdInfo", android.content.Context.class).invoke(null, BaseUtil.getDefaultActivity());
                    String id = (String) info.getClass().getMethod("getId").invoke(info);
                    googleAdId = id == null ? "" : id;
                } catch (Throwable e) {
                    BaseUtil.MSDKLogD(TAG, "GoogleAdId: " + e.toString());
                }
            }
        }).start();
    }

    public static ShareDeviceUtils getInstance() {
        return INSTANCE;
    }

    public String GetAndroidId() {
        Activity activity = BaseUtil.getDefaultActivity();
        if (activity == null) {
            return "";
        }
        // Read fresh on every call; "" when there is no activity or the setting is null.
        String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public String GetGoogleAdId() {
        return googleAdId;
    }

    // SkyStone 上报成功时记下了这台设备的参数
    public boolean isValidSkyStoneParam() {
        String stored = AppConfigManager.getAppStringValue("sky_stone_param");
        // Stored value and the two IDs must match exactly, joined with no separator. Android ID
        // "abc" with an empty ad ID matches only a stored "abc"; an empty stored value never
        // matches.
        return !TextUtils.isEmpty(stored) && stored.equals(GetAndroidId() + GetGoogleAdId());
    }
}
