/*
 * Stages native libraries into the app's private applibs directory and loads them from there. Both
 * paths depend on the current CPU architecture: getDynamicFilePath names the downloaded .bytes
 * file and getApplibFilePath the staged .so. loadDynamicLibrary only ever reads the staged path,
 * so copyOrMoveDynamicLibrary must succeed before it, and cleanupAllApplibs empties that directory
 * again. One shared instance holds the Activity used for every path and preference lookup.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 动态库加载器
 *
 * 职责：
 * 1. 动态库路径：下载的在 persistentDataPath 的 comlibs/{平台}/{库名}.bytes，
 *    复制到应用私有目录后在 app_applibs/{库名}.so
 * 2. 复制或移动动态库到私有目录 (下载的优先，其次安装包的原生库目录)，并记下复制时的平台
 * 3. 从私有目录加载动态库
 * 4. 清理私有目录
 */
public class DynamicSOLoader {
	private static final String TAG = "MobaGame-DynamicSOLoader";

	private static DynamicSOLoader mInstance = null;

	/**
	 * Stays null until setActivity is called; every lookup then falls back to Unity's current
	 * activity.
	 */
	private Activity mActivity = null;

	private DynamicSOLoader() {
	}

	public static synchronized DynamicSOLoader getInstance() {
		if (mInstance == null) {
			mInstance = new DynamicSOLoader();
		}
		return mInstance;
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	// 未设置时用 Unity 当前的 Activity
	private Activity getActivity() {
		return (mActivity != null) ? mActivity : UnityBridge.getCurrentActivity();
	}

	public static boolean IsFileExists(String path) {
		return path != null && !path.isEmpty() && new File(path).isFile();
	}

	/**
	 * 平台目录名，例如 "arm64-v8a/"
	 */
	public String getPlatformFolderName() {
		// Any architecture code other than ARM64, x86 and x86_64 falls to the default, so an
		// unrecognized value is treated as 32-bit ARM.
		switch (UnityConfig.getCPUArchitecture(getActivity())) {
			case CPUArch.kARM64:
				return "arm64-v8a/";
			case CPUArch.kX86:
				return "x86/";
			case CPUArch.kX86_64:
				return "x86_64/";
			default:
				return "armeabi-v7a/";
		}
	}

	/**
	 * 下载的动态库，例如 ".../files/comlibs/arm64-v8a/liblogic.bytes"
	 */
	public String getDynamicFilePath(String soName) {
		File persistentDir = getActivity().getExternalFilesDir(null);
		// getExternalFilesDir returns null when external storage is unavailable, and the internal
		// files directory is used instead.
		if (persistentDir == null) {
			persistentDir = getActivity().getFilesDir();
		}
		return persistentDir.getAbsolutePath() + "/comlibs/" + getPlatformFolderName() + soName + ".bytes";
	}

	/**
	 * 私有目录中的动态库，例如 ".../app_applibs/liblogic.so"
	 */
	public String getApplibFilePath(String soName) {
		return getActivity().getDir("applibs", Context.MODE_PRIVATE).getAbsolutePath() + "/" + soName + ".so";
	}

	public boolean copyDynamicLibrary(String soName) {
		return copyOrMoveDynamicLibrary(soName, true);
	}

	/**
	 * 移动即复制后删除源文件；安装包原生库目录中的只能复制。先写临时文件再改名，失败时不留下半个文件。
	 */
	public boolean copyOrMoveDynamicLibrary(String soName, boolean copy) {
		try {
			File target = new File(getApplibFilePath(soName));
			File source = new File(getDynamicFilePath(soName));
			// With no downloaded file, the library packed in the APK is used and copy is forced,
			// so the file in the installed native library directory is never deleted.
			if (!source.isFile()) {
				source = new File(getActivity().getApplicationInfo().nativeLibraryDir, soName + ".so");
				copy = true;
			}
			if (!source.isFile()) {
				Log.w(TAG, "copyOrMoveDynamicLibrary, not exists: " + soName);
				return false;
			}

			// For soName liblogic the bytes go to app_applibs/liblogic.so_temp first and replace
			// liblogic.so only by rename, so a failed copy does not leave a truncated liblogic.so.
			File temp = new File(target.getAbsolutePath() + "_temp");
			InputStream input = new FileInputStream(source);
			try {
				OutputStream output = new FileOutputStream(temp);
				try {
					byte[] buffer = new byte[64 * 1024];
					int count;
					while ((count = input.read(buffer)) > 0) {
						output.write(buffer, 0, count);
					}
				} finally {
					output.close();
				}
			} finally {
				input.close();
			}
			if (!temp.renameTo(target)) {
				temp.delete();
				Log.e(TAG, "copyOrMoveDynamicLibrary, rename failed: " + target.getAbsolutePath());
				return false;
			}
			if (!copy) {
				source.delete();
			}
			// Recorded only after a successful rename and written synchronously with commit; the
			// stored value is the folder string, e.g. "arm64-v8a/", trailing slash included.
			Utile.SetSharedPreferences(getActivity(), "__LastCopyPlatform__", getPlatformFolderName(), true);
			return true;
		} catch (Throwable e) {
			Log.e(TAG, "copyOrMoveDynamicLibrary, " + soName + ", Throwable: " + e.toString());
		}
		return false;
	}

	public boolean loadDynamicLibrary(String soName) {
		try {
			// System.load needs an absolute path; it throws if the file is missing or cannot be
			// loaded, and that Throwable is logged and turned into false.
			System.load(getApplibFilePath(soName));
			return true;
		} catch (Throwable e) {
			Log.e(TAG, "loadDynamicLibrary, " + soName + ", Throwable: " + e.toString());
		}
		return false;
	}

	public void cleanupAllApplibs(String tag) {
		// listFiles returns null when the directory cannot be listed; each entry is deleted once,
		// without descending into subdirectories.
		File[] files = getActivity().getDir("applibs", Context.MODE_PRIVATE).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (!file.delete()) {
				Log.w(tag, "cleanupAllApplibs, failed: " + file.getAbsolutePath());
			}
		}
	}
}
