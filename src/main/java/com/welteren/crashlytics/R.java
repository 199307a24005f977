package com.welteren.crashlytics;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int mlsdk_crash_apm_appid = 2131820897;
        public static int mlsdk_crash_apm_token = 2131820898;
        public static int mlsdk_crash_sdk = 2131820899;
    }
}
