/*
 * Reads and writes typed game settings in one private SharedPreferences file named after the
 * package plus ".v2.playerprefs", which is reopened on every call. Getters return the stored value
 * or the caller's default. Writers put one value and then either commit synchronously, falling
 * back to apply when commit returns false, or apply straight away. Every method catches any
 * Throwable, logs it only in debug mode and returns the default, false or nothing, so a failed
 * read looks the same to callers as a missing key.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * PlayerPrefs 读写类
 *
 * 职责：
 * 1. 提供 PlayerPrefs 读写接口
 * 2. 将 PlayerPrefs 数据存储到 SharedPreferences 中
 * 3. 支持 int、String、long 三种数据类型的读写
 * 4. 支持同步提交 (commit) 和异步提交 (apply) 两种模式
 *
 * 存储位置：SharedPreferences 文件名: "{包名}.v2.playerprefs"
 */
public class UnityPlayerPrefs {
	/**
	 * Log tag used only by the debug-mode messages below.
	 */
	private static final String TAG = "MobaGame-UnityPlayerPrefs";

	/**
	 * 获取 int 值（便捷方法，默认值为 0）
	 *
	 * @param activity Android Activity 实例
	 * @param key PlayerPrefs 键
	 * @return 存储的 int 值，如果键不存在则返回 0
	 */
	public static int getInt(Activity activity, String key) {
		return getInt(activity, key, 0);
	}
	
	/**
	 * 获取 int 值
	 */
	public static int getInt(Activity activity, String key, int defaultValue) {
		try {
			SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", android.content.Context.MODE_PRIVATE);
			// A key stored under another type makes SharedPreferences.getInt throw
			// ClassCastException. The catch then returns defaultValue, exactly as for a missing
			// key.
			return sharedPreferences.getInt(key, defaultValue);
		} catch (Throwable e) {
			if (AppInfo.isDebugMode()) {
				Log.e(TAG, "getInt, activity: " + activity.toString() + ", key: " + key + ", Throwable: " + e.toString());
			}
		}
		
		return defaultValue;
	}
	
	/**
	 * 设置 int 值（使用 commit() 方式）
	 */
	public static void setInt(Activity activity, String key, int value) {
		// The short setter overloads always pass true, so they commit synchronously on the calling
		// thread.
		setInt(activity, key, value, true);
	}

	/**
	 * 设置 int 值
	 */
	public static void setInt(Activity activity, String key, int value, boolean isCommit) {
		try {
			SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			sharedPreferencesEditor.putInt(key, value);
			if (isCommit) { // 同步提交
				// commit returns false when writing to disk failed. apply then queues the same
				// edit asynchronously and returns no result, so no failure of that second write
				// comes back here.
				if (!sharedPreferencesEditor.commit()) {
                    sharedPreferencesEditor.apply();
                    if (AppInfo.isDebugMode()) {
                        Log.w(TAG, "setInt, activity: " + activity.toString() + ", key: " + key + ", value: " + value + ", commit failed, try apply");
                    }
                }
			} else { // 异步提交
				// apply returns at once with no result, so this branch never logs a write failure.
				sharedPreferencesEditor.apply();
			}
		} catch (Throwable e) {
			if (AppInfo.isDebugMode()) {
				Log.e(TAG, "setInt, activity: " + activity.toString() + ", key: " + key + ", value: " + value + ", Throwable: " + e.toString());
			}
		}
	}

	/**
	 * 获取 String 值（便捷方法，默认值为空字符串）
	 *
	 * @param activity Android Activity 实例
	 * @param key PlayerPrefs 键
	 * @return 存储的 String 值，如果键不存在则返回空字符串 ""
	 */
	public static String getString(Activity activity, String key) {
		return getString(activity, key, "");
	}

	/**
	 * 获取 String 值
	 */
	public static String getString(Activity activity, String key, String defaultValue) {
		try {
			SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", android.content.Context.MODE_PRIVATE);
			// This overload can pass a null defaultValue through unchanged, while the one-argument
			// form always passes the empty string.
			return sharedPreferences.getString(key, defaultValue);
		} catch (Throwable e) {
			if (AppInfo.isDebugMode()) {
				Log.e(TAG, "getString, activity: " + activity.toString() + ", key: " + key + ", Throwable: " + e.toString());
			}
		}

		return defaultValue;
	}
	
	/**
	 * 设置 String 值（使用 commit() 方式）
	 */
	public static void setString(Activity activity, String key, String value) {
		setString(activity, key, value, true);
	}

	/**
	 * 设置 String 值
	 */
	public static void setString(Activity activity, String key, String value, boolean isCommit) {
		try {
			SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			sharedPreferencesEditor.putString(key, value);
			if (isCommit) { // 同步提交
				if (!sharedPreferencesEditor.commit()) {
                    sharedPreferencesEditor.apply();
                    if (AppInfo.isDebugMode()) {
                        Log.w(TAG, "setString, activity: " + activity.toString() + ", key: " + key + ", value: " + value + ", commit failed, try apply");
                    }
                }
			} else { // 异步提交
				sharedPreferencesEditor.apply();
			}
		} catch (Throwable e) {
			if (AppInfo.isDebugMode()) {
				Log.e(TAG, "setString, activity: " + activity.toString() + ", key: " + key + ", value: " + value + ", Throwable: " + e.toString());
			}
		}
	}

	/**
	 * 获取 long 值（便捷方法，默认值为 0）
	 *
	 * @param activity Android Activity 实例
	 * @param key PlayerPrefs 键
	 * @return 存储的 long 值，如果键不存在则返回 0L
	 */
	public static long getLong(Activity activity, String key) {
		return getLong(activity, key, 0L);
	}

	/**
	 * 获取 long 值
	 */
	public static long getLong(Activity activity, String key, long defaultValue) {
		try {
 			SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", android.content.Context.MODE_PRIVATE);
			// A value written with setInt cannot be read back here: getLong throws
			// ClassCastException for a stored int, and the default is returned instead.
			return sharedPreferences.getLong(key, defaultValue);
 		} catch (Throwable e) {
			if (AppInfo.isDebugMode()) {
                Log.e(TAG, "getLong, activity: " + activity.toString() + ", key: " + key + ", Throwable: " + e.toString());
            }
		}

		return defaultValue;
	}

	/**
	 * 设置 long 值（使用 commit() 方式）
	 */
	public static void setLong(Activity activity, String key, long value) {
		setLong(activity, key, value, true);
	}

	/**
	 * 设置 long 值
	 */
	public static void setLong(Activity activity, String key, long value, boolean isCommit) {
		try {
			SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			sharedPreferencesEditor.putLong(key, value);
			if (isCommit) { // 同步提交
				if (!sharedPreferencesEditor.commit()) {
                    sharedPreferencesEditor.apply();
					if (AppInfo.isDebugMode()) {
						Log.w(TAG, "setLong, activity: " + activity.toString() + ", key: " + key + ", value: " + value + ", commit failed, try apply");
					}
				}
			} else { // 异步提交
				sharedPreferencesEditor.apply();
			}
 		} catch (Throwable e) {
			if (AppInfo.isDebugMode()) {
                Log.e(TAG, "setLong, activity: " + activity.toString() + ", key: " + key + ", value: " + value + ", Throwable: " + e.toString());
            }
		}
	}


	/**
	 * 删除 PlayerPrefs 键（使用 commit() 方式）
	 *
	 * @param activity Android Activity 实例
	 * @param key PlayerPrefs 键
	 */
	public static void remove(Activity activity, String key) {
		// Unlike the setters, remove has no isCommit choice; it always tries commit first, with
		// the same apply fallback.
		try {
			SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			sharedPreferencesEditor.remove(key);
			if (!sharedPreferencesEditor.commit()) {
                sharedPreferencesEditor.apply();
                if (AppInfo.isDebugMode()) {
                    Log.w(TAG, "remove, activity: " + activity.toString() + ", key: " + key + ", commit failed, try apply");
                }
            }
		} catch (Throwable e) {
			if (AppInfo.isDebugMode()) {
				Log.e(TAG, "remove, activity: " + activity.toString() + ", key: " + key + ", Throwable: " + e.toString());
			}
		}
	}

	/**
	 * 是否存在 PlayerPrefs 键
	 *
	 * @param activity Android Activity 实例
	 * @param key PlayerPrefs 键
	 * @return 键存在返回 true
	 */
	public static boolean contains(Activity activity, String key) {
		try {
			SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", android.content.Context.MODE_PRIVATE);
			// Reports presence whatever type is stored under the key. A caught Throwable returns
			// false, the same as an absent key.
			return sharedPreferences.contains(key);
		} catch (Throwable e) {
			if (AppInfo.isDebugMode()) {
				Log.e(TAG, "contains, activity: " + activity.toString() + ", key: " + key + ", Throwable: " + e.toString());
			}
		}

		return false;
	}

	/**
	 * 保存 PlayerPrefs 到磁盘
	 *
	 * @param activity Android Activity 实例
	 */
	public static void save(Activity activity) {
		try {
			SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			// The editor carries no edits, so the commit result only decides whether the apply
			// fallback and the debug warning run.
			if (!sharedPreferencesEditor.commit()) {
                sharedPreferencesEditor.apply();
                if (AppInfo.isDebugMode()) {
                    Log.w(TAG, "save, activity: " + activity.toString() + ", commit failed, try apply");
                }
            }
		} catch (Throwable e) {
			if (AppInfo.isDebugMode()) {
                Log.e(TAG, "save, activity: " + activity.toString() + ", Throwable: " + e.toString());
            }
		}
	}
}
