/*
 * Concrete HTTP response type; it only forwards tag and url to IWebResponse.
 */
package com.privotix.unityplugin.network.http;

public class HttpWebResponse extends IWebResponse {
    public HttpWebResponse(String tag, String url) {
        super(tag, url);
    }
}
