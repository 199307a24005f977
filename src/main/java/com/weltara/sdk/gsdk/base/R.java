package com.weltara.sdk.gsdk.base;

/** Resource table - lists package content */
public final class R {
    private R() {}

    public static final class string {
        public static int module_gsdk_core = 0x7f11016d;
        public static int module_gsdk_screenrecord = 0x7f11016f;
        public static int module_gsdk_secure = 0x7f110170;
        public static int module_gsdk_voicemessage = 0x7f110171;

        private string() {}
    }
}
