/*
 * The request reads its body from the input stream, writes the response body to the output stream
 * chosen for the status code, and then reports the result.
 */
package com.privotix.common.network.http;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Http请求回调：getInputStream提供请求体，getOutputStream接收响应体，onResult返回响应结果
 */
public interface IAsyncCallback {
    InputStream getInputStream();

    OutputStream getOutputStream(int code);

    void onResult(IWebResponse response);
}
