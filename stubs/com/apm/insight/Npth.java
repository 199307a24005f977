// Stand-in for the APM Insight crash SDK (not served): it catches no crash, so the filter is never asked.
package com.apm.insight;

public class Npth {
    public static void setCrashFilter(ICrashFilter filter) {
    }
}
