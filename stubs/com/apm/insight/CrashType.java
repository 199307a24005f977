// Stand-in for the APM Insight crash SDK (not served): the crash types that APM uses.
package com.apm.insight;

public enum CrashType {
    NATIVE("native"),
    ANR("anr");

    private final String mName;

    CrashType(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
