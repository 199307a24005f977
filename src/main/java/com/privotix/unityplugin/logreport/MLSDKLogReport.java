/*
 * Declares the JNI entry points of the log-report native library; each static native method is
 * bound by name to a function in that library once it is loaded, and all arguments, including the
 * lists and the map, go straight to native code. Apart from setSOLoaded and the two logcat
 * switches, every method takes the appId first.
 */
package com.privotix.unityplugin.logreport;

import android.app.Activity;

import java.util.List;
import java.util.Map;

/**
 * 日志上报库 (libmlsdk_logreport.so，游戏的 native 库) 的 Java 绑定。
 * 库由 MLSDKLogReportInit 通过 DynamicSOLoader 复制并加载，未加载时调用会抛出 UnsatisfiedLinkError
 */
public class MLSDKLogReport {
    public static native void setSOLoaded(Activity activity, boolean loggable);

    public static native void setLogcatEnabled(boolean enabled, int level);

    public static native void setLogcatFileEnabled(boolean enabled, int level);

    public static native void setPersistentDir(int appId, String dir);

    public static native void setEnvironment(int appId, int environment, List<String> domainPortPairs, List<String> ipPortPairs);

    public static native void changeConfig(int appId, Map<String, String> keyValue);

    public static native void setUserInfo(int appId, int zoneId, long accountId, int sessionType, String deviceId);

    public static native boolean init(int appId, String appKey, String deviceId, List<String> domainPortPairs, List<String> ipPortPairs, boolean useDataFileCache);

    public static native void send(int appId, String table, String content, boolean immediately);
}
