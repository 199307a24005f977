/*
 * Serves app settings from a merged JSON object: the bundled classpath resource, with a stored
 * copy from SharedPreferences laid over it key by key. config() loads lazily on first use. Each
 * loadConfig replaces sConfig as a whole and refreshes config_heartbeat_interval. Preferences need
 * the default activity: without one, stored values read as "", writes are dropped, and only the
 * bundled file applies.
 */
package com.cynorix.msdk.core.config;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cynorix.msdk.core.util.BaseUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;

/**
 * App 配置
 *
 * 随插件发布的 MSDKApp-Config.json (类路径资源) 是默认配置；配置服务器下发的新配置以同名
 * 存在 SharedPreferences 中，读取时覆盖同名的键。
 */
public class AppConfigManager {
    private static final String TAG = "[MSDK]AppConfigManager";
    private static final String CONFIG_NAME = "MSDKApp-Config.json";
    private static final String PREFS_NAME = "msdk_app_config";

    // 心跳间隔(秒)，取自配置 heartbeat_interval
    public static int config_heartbeat_interval = 0;

    private static JSONObject sConfig;

    /**
     * The lazy load runs under the class lock, so concurrent first reads load the config once.
     */
    private static synchronized JSONObject config() {
        if (sConfig == null) {
            loadConfig();
        }
        return sConfig;
    }

    // 读取本地配置，再用服务器下发并存储的配置覆盖
    private static synchronized void loadConfig() {
        JSONObject config = new JSONObject();
        try (InputStream input = AppConfigManager.class.getResourceAsStream("/" + CONFIG_NAME)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // If the resource is missing, getResourceAsStream gives null and the read throws; the
            // catch logs this and the config stays empty.
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            config = new JSONObject(out.toString("UTF-8"));
        } catch (Throwable e) {
            BaseUtil.MSDKLogE(TAG, "load " + CONFIG_NAME + ", Throwable: " + e.toString());
        }
        String stored = getAppStringValue(CONFIG_NAME);
        if (!TextUtils.isEmpty(stored)) {
            try {
                JSONObject remote = new JSONObject(stored);
                Iterator<String> keys = remote.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Whole top-level values are replaced, not merged. Bundled
                    // {"domain":"a","report_interval":60} with stored {"domain":"b"} gives
                    // {"domain":"b","report_interval":60}.
                    config.put(key, remote.get(key));
                }
            } catch (Throwable e) {
                BaseUtil.MSDKLogE(TAG, "stored config, Throwable: " + e.toString());
            }
        }
        sConfig = config;
        config_heartbeat_interval = config.optInt("heartbeat_interval", 0);
    }

    /**
     * 配置项的值：字符串、整数或布尔，没有时为 null
     */
    public static Object getAppConfig(String key) {
        // Absent keys give null; callers cast to String or test instanceof Integer themselves.
        return config().opt(key);
    }

    public static boolean isUsSkyStoneEnable() {
        return config().optBoolean("us_sky_stone_enable", false);
    }

    /**
     * 检查 MSDK 环境：重新读取配置，缺少的必需项写错误日志
     */
    public static void checkMSDKEnvironment() {
        // Reloads first, so the check sees what is stored now.
        loadConfig();
        for (String key : new String[]{"app_id", "app_name", "msdk_key", "domain", "store_id", "region_id"}) {
            if (TextUtils.isEmpty(sConfig.optString(key))) {
                BaseUtil.MSDKLogE(TAG, "checkMSDKEnvironment: " + CONFIG_NAME + " has no " + key);
            }
        }
    }

    public static void GetLocalAppConfigForCrashlytics() {
        loadConfig();
    }

    // 新配置已存储，立即生效
    public static void configActionImmediately() {
        loadConfig();
    }

    public static AIHelpConfig getAiHelpConfig() {
        String appKey = config().optString("aihelp_app_key");
        if (TextUtils.isEmpty(appKey)) {
            return null;
        }
        return new AIHelpConfig(appKey, config().optString("aihelp_domain"), config().optString("aihelp_app_id"));
    }

    private static SharedPreferences prefs() {
        Activity activity = BaseUtil.getDefaultActivity();
        return activity == null ? null : activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getAppStringValue(String key) {
        SharedPreferences prefs = prefs();
        return prefs == null ? "" : prefs.getString(key, "");
    }

    public static void setAppStringValue(String key, String value) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            // commit writes synchronously, so a loadConfig that runs right after sees the new
            // value.
            prefs.edit().putString(key, value).commit();
        }
    }
}
