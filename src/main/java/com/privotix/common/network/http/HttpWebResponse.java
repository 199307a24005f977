/*
 * A response that carries only the base IWebResponse's fields, built from a request tag and URL.
 */
package com.privotix.common.network.http;

/**
 * Http请求的响应结果
 */
public class HttpWebResponse extends IWebResponse {
    public HttpWebResponse(String tag, String url) {
        super(tag, url);
    }
}
