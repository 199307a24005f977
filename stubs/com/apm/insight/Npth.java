// Stand-in for the APM Insight crash SDK (not served): keeps the crash filter; it catches no crash.
package com.apm.insight;

public class Npth {
    private static ICrashFilter sCrashFilter;

    public static void setCrashFilter(ICrashFilter filter) {
        sCrashFilter = filter;
    }
}
