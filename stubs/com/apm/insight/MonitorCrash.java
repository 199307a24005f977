// Stand-in for the APM Insight crash SDK (not served): it catches no crash and sends nothing; it keeps
// the config, tags and callbacks, prints each tag it is given, and keeps a device id where the SDK does.
package com.apm.insight;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class MonitorCrash {
    private final Config mConfig;
    private final Map<String, String> mTags = new LinkedHashMap<>();
    private final Map<CrashType, ICrashCallback> mCallbacks = new EnumMap<>(CrashType.class);

    private MonitorCrash(Config config) {
        mConfig = config;
    }

    public static MonitorCrash init(Context context, Config config) {
        SharedPreferences sp = context.getSharedPreferences("applog_stats_" + config.mAppId, Context.MODE_PRIVATE);
        if (sp.getString("bd_did", null) == null) {
            sp.edit().putString("bd_did", UUID.randomUUID().toString().replace("-", "")).apply();
        }
        return new MonitorCrash(config);
    }

    public void registerCrashCallback(ICrashCallback callback, CrashType type) {
        mCallbacks.put(type, callback);
    }

    public void addTags(String key, String value) {
        mTags.put(key, value);
        System.out.println("MonitorCrash addTags " + key + "=" + value);
    }

    public static class Config {
        private final String mAppId;
        private String mToken;
        private long mVersionCode;
        private String mVersionName;
        private String mChannel;
        private IDynamicParams mDynamicParams;
        private boolean mDebugMode;
        private boolean mAutoStart;

        private Config(String appId) {
            mAppId = appId;
        }

        public interface IDynamicParams {
            String getUserId();

            String getDid();
        }

        public static Builder app(String appId) {
            return new Builder(new Config(appId));
        }

        public static class Builder {
            private final Config mConfig;

            private Builder(Config config) {
                mConfig = config;
            }

            public Builder token(String token) {
                mConfig.mToken = token;
                return this;
            }

            public Builder versionCode(long versionCode) {
                mConfig.mVersionCode = versionCode;
                return this;
            }

            public Builder versionName(String versionName) {
                mConfig.mVersionName = versionName;
                return this;
            }

            public Builder channel(String channel) {
                mConfig.mChannel = channel;
                return this;
            }

            public Builder dynamicParams(IDynamicParams params) {
                mConfig.mDynamicParams = params;
                return this;
            }

            public Builder debugMode(boolean debugMode) {
                mConfig.mDebugMode = debugMode;
                return this;
            }

            public Builder autoStart(boolean autoStart) {
                mConfig.mAutoStart = autoStart;
                return this;
            }

            public Config build() {
                return mConfig;
            }
        }
    }
}
