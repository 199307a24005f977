package com.privotix.unityplugin.network.http;

/**
 * The response of this package: code, message and headers as the common package's IWebResponse
 * holds them.
 */
public abstract class IWebResponse extends com.privotix.common.network.http.IWebResponse {
    public IWebResponse(String tag, String url) {
        super(tag, url);
    }
}
