// Stand-in for the APM Insight crash SDK (not served): it catches no crash and sends nothing; it prints
// each tag it is given and keeps a device id where the SDK keeps it.
package com.apm.insight;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class MonitorCrash {
    public static MonitorCrash init(Context context, Config config) {
        SharedPreferences sp = context.getSharedPreferences("applog_stats_" + config.mAppId, Context.MODE_PRIVATE);
        if (sp.getString("bd_did", null) == null) {
            sp.edit().putString("bd_did", UUID.randomUUID().toString().replace("-", "")).apply();
        }
        return new MonitorCrash();
    }

    /**
     * The callback is not kept, so onCrash is never called here, unlike the SDK, which calls it
     * when a crash of the given type is caught.
     */
    public void registerCrashCallback(ICrashCallback callback, CrashType type) {
    }

    public void addTags(String key, String value) {
        System.out.println("MonitorCrash addTags " + key + "=" + value);
    }

    public static class Config {
        private final String mAppId;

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

        /** Takes the settings that only the real SDK uses. */
        public static class Builder {
            private final Config mConfig;

            private Builder(Config config) {
                mConfig = config;
            }

            public Builder token(String token) {
                return this;
            }

            public Builder versionCode(long versionCode) {
                return this;
            }

            public Builder versionName(String versionName) {
                return this;
            }

            public Builder channel(String channel) {
                return this;
            }

            public Builder dynamicParams(IDynamicParams params) {
                return this;
            }

            public Builder debugMode(boolean debugMode) {
                return this;
            }

            public Builder autoStart(boolean autoStart) {
                return this;
            }

            public Config build() {
                return mConfig;
            }
        }
    }
}
