package com.privotix.unityplugin.report;

/**
 * 日志上报器 (登记到 SDKCommonReport)
 */
public interface ILogReporter {
    // 上报一条记录
    void report(String table, String content);

    // 为 true 时不再走旧的 TCP 上报
    boolean isBreakOldReport();
}
