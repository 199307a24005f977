/*
 * Maps the CPU architecture to the constants below. It first tries the name of the native library
 * directory chosen at install, such as "arm64" for a path ending in lib/arm64, and otherwise uses
 * the first entry of Build.SUPPORTED_ABIS.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.os.Build;

import java.io.File;

/**
 * CPU 架构 (native 查询不可用时)
 *
 * 取应用安装时选用的 ABI (原生库目录名 arm、arm64、x86、x86_64)，
 * 取不到时用设备的首选 ABI
 */
public class CPUArch {
	public static final int kUnknown = 0;
	public static final int kARMv7 = 1;     // armeabi-v7a
	public static final int kARM64 = 2;     // arm64-v8a
	public static final int kX86 = 3;       // x86
	public static final int kX86_64 = 4;    // x86_64

	public static int get(Activity activity) {
		String abi = "";
		try {
			abi = new File(activity.getApplicationInfo().nativeLibraryDir).getName();
		} catch (Throwable e) {
		}
		// If the lookup above threw, abi stays empty, matches none of these names and falls
		// through to the device list.
		if (abi.equals("arm64")) {
			return kARM64;
		} else if (abi.equals("arm")) {
			return kARMv7;
		} else if (abi.equals("x86_64")) {
			return kX86_64;
		} else if (abi.equals("x86")) {
			return kX86;
		}

		abi = (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) ? Build.SUPPORTED_ABIS[0] : "";
		if (abi.equals("arm64-v8a")) {
			return kARM64;
		} else if (abi.startsWith("armeabi")) {
			return kARMv7;
		} else if (abi.equals("x86_64")) {
			return kX86_64;
		} else if (abi.equals("x86")) {
			return kX86;
		}
		// Any other ABI, or an empty list, gives kUnknown.
		return kUnknown;
	}
}
