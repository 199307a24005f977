package com.privotix.unityplugin.network.http;

/**
 * One HTTP request: set it up, then begin() it; the result arrives through IAsyncCallback.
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

    void setConnectTimeoutMS(int timeoutMS);

    void setReadTimeoutMS(int timeoutMS);

    void setWriteTimeoutMS(int timeoutMS);

    void begin(IAsyncCallback asyncCallback);

    void end();

    void cancel();
}
