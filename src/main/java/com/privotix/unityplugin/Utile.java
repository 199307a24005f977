/*
 * Shared helpers: logging wrappers, string values in the private preferences file __MobaGame__,
 * file and directory deletion that logs instead of throwing, the path of a named cache
 * subdirectory, and a foreground check for a process.
 */
package com.privotix.unityplugin;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.util.List;

/**
 * 通用工具类
 *
 * 职责：
 * 1. 日志输出
 * 2. SharedPreferences 读写
 * 3. 文件与目录删除
 * 4. 缓存目录、前台状态查询
 */
public class Utile {
	private static final String TAG = "MobaGame-Utile";
	private static final String kPrefsName = "__MobaGame__";

	// 资源压缩包 (APK assets 中)
	public static final String Z7RESOURCE_NAME = "resources.7z";

	public static boolean isDebug() {
		return AppInfo.isDebugMode();
	}

	public static void LogDebug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void LogWarn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void LogError(String tag, String msg) {
		Log.e(tag, msg);
	}

	/**
	 * commit writes to disk before returning while apply queues the write; DynamicSOLoader passes
	 * true, so its value is stored before the call returns.
	 */
	public static void SetSharedPreferences(Context context, String key, String value, boolean commit) {
		SharedPreferences.Editor editor = context.getSharedPreferences(kPrefsName, Context.MODE_PRIVATE).edit().putString(key, value);
		if (commit) {
			editor.commit();
		} else {
			editor.apply();
		}
	}

	public static String GetSharedPreferences(Context context, String key, String defaultValue) {
		return context.getSharedPreferences(kPrefsName, Context.MODE_PRIVATE).getString(key, defaultValue);
	}

	public static void tryDeleteFile(String tag, String path) {
		File file = new File(path);
		// Directories and missing paths are skipped without a warning; only a file that exists but
		// cannot be deleted is logged.
		if (file.isFile() && !file.delete()) {
			Log.w(tag, "tryDeleteFile, failed: " + path);
		}
	}

	public static void tryDeleteDirectory(String tag, String path) {
		if (!deleteRecursively(new File(path))) {
			Log.w(tag, "tryDeleteDirectory, failed: " + path);
		}
	}

	/**
	 * Children go first because a directory can only be deleted once it is empty; a child's
	 * failure is not returned, but the parent then stays non-empty, its delete fails and the
	 * caller logs it.
	 */
	private static boolean deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		return !file.exists() || file.delete();
	}

	/**
	 * Only builds the path under the app cache directory and does not create it, so callers that
	 * write there call mkdirs first.
	 */
	public static String GetCacheDir(Context context, String name) {
		return new File(context.getCacheDir(), name).getAbsolutePath();
	}

	public static boolean isAppInForeground(Context context, String packageName) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			// Only an exact process-name match counts, and the first match decides the result.
			if (process.processName.equals(packageName)) {
				return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}
}
