// Stand-in for the APM Insight crash SDK (not served): the crash filter that APM sets.
package com.apm.insight;

public interface ICrashFilter {
    boolean onJavaCrashFilter(Throwable throwable, Thread thread);

    boolean onNativeCrashFilter(String nativeStack, String threadName);
}
