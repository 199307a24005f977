/*
 * Reads settings from appinfo.properties on the classpath, loaded once on first use under the
 * class lock, and exposes them through typed getters that fall back to empty, false or 0. It also
 * records a start time when the class loads, keeps an app UUID in SharedPreferences, and compares
 * the package's last update time with a stored value to detect an install over an existing one.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

/**
 * 应用信息
 *
 * 职责：
 * 1. 读取随插件发布的配置 appinfo.properties (调试模式、渠道、版本、上报服务器等)
 * 2. 记录应用启动时间
 * 3. 在 SharedPreferences 中保存安装信息 (UUID、覆盖安装检测)
 */
public class AppInfo {
	private static final String TAG = "MobaGame-AppInfo";
	private static final String kSettingsFile = "/appinfo.properties";
	private static final String kPrefsName = "__AppInfo__";
	private static final String kLastUpdateTime = "__LastUpdateTime__";

	/**
	 * elapsedRealtime counts from boot and includes deep sleep; it is taken when the class first
	 * loads, so its meaning depends on how early AppInfo is first touched.
	 */
	private static final long mAppBeginTime = SystemClock.elapsedRealtime();
	private static Properties mSettings;

	private static synchronized String get(String key, String defaultValue) {
		// mSettings is assigned before loading, so a missing or unreadable file leaves it empty
		// for good and every getter returns its default without reading the file again.
		if (mSettings == null) {
			mSettings = new Properties();
			try (InputStream input = AppInfo.class.getResourceAsStream(kSettingsFile)) {
				if (input != null) {
					mSettings.load(input);
				}
			} catch (Throwable e) {
				Log.e(TAG, "get, Throwable: " + e.toString());
			}
		}
		// Trimming removes trailing spaces as well, so "debug_mode=true " still parses as true.
		return mSettings.getProperty(key, defaultValue).trim();
	}

	private static long getLong(String key) {
		try {
			// A non-numeric value such as "1.5" gives 0, and the int getters cast the result, so a
			// value of 4294967297 becomes 1.
			return Long.parseLong(get(key, "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean isDebugMode() {
		// parseBoolean gives true only for "true" in any letter case; every other value gives
		// false.
		return Boolean.parseBoolean(get("debug_mode", "false"));
	}

	public static String getChannel() {
		return get("channel", "");
	}

	public static String getRealVersion() {
		return get("real_version", "");
	}

	public static String getClientGameVersion() {
		return get("client_game_version", "");
	}

	public static String getPkgEnv() {
		return get("pkg_env", "");
	}

	public static boolean isSOSplit() {
		return Boolean.parseBoolean(get("so_split", "false"));
	}

	public static String getReportIP() {
		return get("report_ip", "");
	}

	public static int getReportPort() {
		return (int) getLong("report_port");
	}

	public static long getLaunchCount() {
		return getLong("launch_count");
	}

	public static long getAppClickId() {
		return getLong("app_click_id");
	}

	public static int getCClass() {
		return (int) getLong("cclass");
	}

	public static int getIfCClass() {
		return (int) getLong("if_cclass");
	}

	public static long getNativeZoneId() {
		return getLong("native_zone_id");
	}

	public static long getNativeAccountId() {
		return getLong("native_account_id");
	}

	public static long getCSharpZoneId() {
		return getLong("csharp_zone_id");
	}

	public static long getCSharpAccountId() {
		return getLong("csharp_account_id");
	}

	public static long getAppBeginTime() {
		return mAppBeginTime;
	}

	public static boolean getExtractAll(Activity activity) {
		return Boolean.parseBoolean(get("extract_all", "false"));
	}

	/**
	 * 应用 UUID：首次调用时生成，之后从 SharedPreferences 读取
	 */
	public static synchronized String getAppUUID(Activity activity) {
		// Synchronized on the class, so two first calls cannot create different UUIDs; commit
		// writes synchronously, so the value is stored before it is returned.
		SharedPreferences prefs = activity.getSharedPreferences(kPrefsName, Context.MODE_PRIVATE);
		String uuid = prefs.getString("__AppUUID__", "");
		if (uuid.isEmpty()) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString("__AppUUID__", uuid).commit();
		}
		return uuid;
	}

	/**
	 * 覆盖安装检测：安装包的更新时间与上次记录的不同即为覆盖安装。
	 * 首次安装只记录时间；UnityConfig 清理后写入 "__CheckOverrideInstall__"，下一次检测据此记录新的时间。
	 *
	 * @param save 为 true 时把当前更新时间记为已处理
	 */
	public static boolean checkOverrideInstall(Activity activity, boolean save) {
		try {
			// lastUpdateTime changes each time the package is installed or replaced, so a stored
			// value that differs means a new package over the existing data.
			long lastUpdateTime = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).lastUpdateTime;
			String current = String.valueOf(lastUpdateTime);
			String stored = Utile.GetSharedPreferences(activity, kLastUpdateTime, "");
			boolean cleared = !Utile.GetSharedPreferences(activity, "__CheckOverrideInstall__", "").isEmpty();
			// On a first run or when the clear marker is set, the current time is stored, the
			// marker is erased and false is returned.
			if (stored.isEmpty() || cleared) {
				Utile.SetSharedPreferences(activity, kLastUpdateTime, current, true);
				Utile.SetSharedPreferences(activity, "__CheckOverrideInstall__", "", true);
				return false;
			}
			boolean isOverrideInstall = !stored.equals(current);
			// With save false the old time stays stored, so later calls keep returning true until
			// one of them saves.
			if (isOverrideInstall && save) {
				Utile.SetSharedPreferences(activity, kLastUpdateTime, current, true);
			}
			return isOverrideInstall;
		} catch (Throwable e) {
			Log.e(TAG, "checkOverrideInstall, Throwable: " + e.toString());
			return false;
		}
	}
}
