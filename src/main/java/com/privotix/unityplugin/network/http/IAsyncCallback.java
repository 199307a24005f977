package com.privotix.unityplugin.network.http;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The caller's side of a request: getInputStream gives the request body, getOutputStream(code)
 * takes the response body, onResult gets the response.
 */
public interface IAsyncCallback {
    InputStream getInputStream();

    OutputStream getOutputStream(int code);

    void onResult(IWebResponse response);
}
