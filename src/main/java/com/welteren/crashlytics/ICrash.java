/*
 * Lists the operations of a crash-reporting backend; CrashMgr forwards its static calls to one
 * registered instance.
 */
package com.welteren.crashlytics;

import android.app.Activity;

public interface ICrash {
    void setDebug(boolean enable);
    boolean isEnable();
    void setEnable(boolean enable);
    void addTags(String tags);
    void addTag(String key, String value);
    String getDeviceId();
    void initConfig(Activity activity, String config);
    void setUserId(String userId);
}
