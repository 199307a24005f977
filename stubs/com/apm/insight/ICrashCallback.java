// Stand-in for the APM Insight crash SDK (not served): the crash callback that APM registers.
package com.apm.insight;

public interface ICrashCallback {
    void onCrash(CrashType crashType, String stack, Thread thread);
}
