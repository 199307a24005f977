/*
 * Base type for an HTTP result. It holds the request's tag and URL from construction, plus a
 * status code, message and header map that are filled in through the public setters. Headers are
 * copied in and out entry by entry, skipping null keys or values, so the stored map is never
 * shared with callers. toString renders all of it on one line for logging.
 */
package com.privotix.common.network.http;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public abstract class IWebResponse {
    private String mTag = "";
    private String mUrl = "";

    /**
     * Stays -1 until setCode is called, so it marks a response that has no status yet.
     */
    private int mCode = -1;
    private String mMessage = "";
    private Map<String, String> mHeaders = new HashMap<>();

    public IWebResponse(String tag, String url) {
        // A null tag falls back to the runtime subclass's simple name; HttpWebRequest matches on
        // this tag to filter out debug responses.
        mTag = tag == null ? this.getClass().getSimpleName() : tag;
        mUrl = url;
    }

    public String getTag() {
        return mTag;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setHeaders(Map<String, String> headers) {
        // Cleared first, so a null map leaves no headers, and a map that fails while being read
        // leaves only the entries copied before the failure.
        mHeaders.clear();

        if (headers == null) {
            return;
        }
        try {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (key == null || value == null) {
                    continue;
                }
                mHeaders.put(key, value);
            }
        } catch (Throwable throwable) {
            Log.e(mTag, "setHeaders"
                    + ", Throwable: " + throwable.toString());
        }
    }

    public Map<String, String> getHeaders() {
        // A fresh copy on each call, so changes made by the caller never reach the stored headers.
        Map<String, String> ret = new HashMap<>();
        try {
            for (Map.Entry<String, String> entry : mHeaders.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (key == null || value == null) {
                    continue;
                }
                ret.put(key, value);
            }
        } catch (Throwable throwable) {
            Log.e(mTag, "getHeaders"
                    + ", Throwable: " + throwable.toString());
        }
        return ret;
    }

    @Override
    public String toString() {
        // Example output: [code: 200, message: OK, headers: a=1&b=2, url: u, tag: t]; the headers
        // part is left out when none are stored.
        String ret = "";
        ret += "[";
        ret += "code: " + mCode;
        ret += ", message: " + mMessage;
        if (mHeaders != null && !mHeaders.isEmpty()) {
            ret += ", headers: ";
            try {
                boolean first = true;
                for (Map.Entry<String, String> entry : mHeaders.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (key == null || value == null) {
                        continue;
                    }
                    if (!first) {
                        ret += "&";
                    }
                    ret += (key + "=" + value);
                    first = false;
                }
            } catch (Throwable throwable) {
                Log.e(mTag, "toString"
                        + ", headers"
                        + ", Throwable: " + throwable.toString());
                ret += throwable.toString();
            }
        }
        ret += ", url: " + mUrl;
        ret += ", tag: " + mTag;
        ret += "]";
        return ret;
    }
}
