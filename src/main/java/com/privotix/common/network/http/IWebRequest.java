/*
 * An asynchronous HTTP request. The caller sets its options, then calls begin with a callback that
 * supplies the body and receives the response. After the result arrives, end must run before the
 * request can begin again, and cancel aborts a request that is still in flight.
 */
package com.privotix.common.network.http;

/**
 * 一次Http请求：先设置请求参数，再用begin异步发起，结果通过IAsyncCallback返回
 */
public interface IWebRequest {
    void setLoggable(boolean loggable);

    void setBufferSize(int bufferSize);

    void setMethod(String method);

    void setUseCaches(boolean useCaches);

    void setInstanceFollowRedirects(boolean followRedirects);

    void setContentType(String contentType);

    void setContentLengthLong(long contentLengthLong);

    void addHeader(String key, String value);

    void setConnectTimeoutMS(int connectTimeoutMS);

    void setReadTimeoutMS(int readTimeoutMS);

    void setWriteTimeoutMS(int writeTimeoutMS);

    void begin(IAsyncCallback callback);

    void end();

    void cancel();
}
