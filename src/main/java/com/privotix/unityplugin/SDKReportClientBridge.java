/*
 * Sends a client error string as one record in the client_sdk_error table.
 */
package com.privotix.unityplugin;

/**
 * 客户端错误上报的桥接：错误信息作为一条 SDK 公共上报发出
 */
public class SDKReportClientBridge {
	private static final String kErrorTable = "client_sdk_error";

	public static void SendError(String error) {
		SDKCommonReport.report(kErrorTable, error);
	}
}
