/*
 * Times named operations: startTrace records the current wall-clock time under a name in one
 * shared map, and endTrace takes it out and logs the elapsed milliseconds through XLogger.
 */
package com.cynorix.msdk.core.trace;

import com.cynorix.msdk.core.xlog.XLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 耗时追踪：startTrace 到 endTrace 的耗时写入 XLog
 */
public class MSDKTrace {
    private static final MSDKTrace INSTANCE = new MSDKTrace();

    private final Map<String, Long> traces = new ConcurrentHashMap<>();

    public static MSDKTrace getInstance() {
        return INSTANCE;
    }

    public void initTraceLog() {
        traces.clear();
    }

    public void startTrace(String name) {
        traces.put(name, System.currentTimeMillis());
    }

    public void endTrace(String name, boolean isSuccess) {
        // Removing instead of reading means a second endTrace for the same name logs nothing until
        // startTrace runs again; a repeated startTrace replaces the earlier start time.
        Long start = traces.remove(name);
        if (start != null) {
            XLogger.d("trace", name + " success=" + isSuccess + " cost=" + (System.currentTimeMillis() - start) + "ms");
        }
    }
}
