package com.privotix.unityplugin;

import android.app.Application;

/**
 * A crash SDK that the game starts by name (APM).
 */
public interface ICrashSDK {
    void init(Application application, String appId, boolean debug, String channel, String clientVersion);
    String getName();
}
