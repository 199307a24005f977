/*
 * Forwards each record to the registered ILogReporter, and also to the TCP ReportManager with zero
 * ids unless that reporter opts out. The volatile field is read once into a local, so both
 * decisions use the same reporter even if setLogReporter runs concurrently.
 */
package com.privotix.unityplugin;

import com.privotix.unityplugin.report.ILogReporter;
import com.privotix.unityplugin.report.ReportManager;

/**
 * SDK 公共上报
 *
 * 职责：
 * 1. 记录交给已登记的日志上报器 (ILogReporter)
 * 2. 上报器没有要求破坏旧上报时，同时走旧的 TCP 上报 (ReportManager)
 */
public class SDKCommonReport {
	private static volatile ILogReporter mLogReporter = null;

	public static void setLogReporter(ILogReporter logReporter) {
		mLogReporter = logReporter;
	}

	public static void report(String table, String content) {
		ILogReporter logReporter = mLogReporter;
		if (logReporter != null) {
			logReporter.report(table, content);
			if (logReporter.isBreakOldReport()) {
				return;
			}
		}
		ReportManager.Send(0, 0, 0, 0, table, content);
	}
}
