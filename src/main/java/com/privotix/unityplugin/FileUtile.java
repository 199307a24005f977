/*
 * Reports whether an asset can be opened through the current Unity activity's AssetManager. Any
 * failure, including a missing file or no activity, gives false, and an opened stream is closed
 * either way.
 */
package com.privotix.unityplugin;

import java.io.InputStream;

/**
 * 文件工具类
 *
 * 职责：
 * 1. 查询安装包 assets 中的文件是否存在
 */
public class FileUtile {
	public static boolean IsFileExist(String fileName) {
		InputStream input = null;
		try {
			input = UnityBridge.getCurrentActivity().getAssets().open(fileName);
			return true;
		} catch (Throwable e) {
			return false;
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (Throwable e) {
			}
		}
	}
}
