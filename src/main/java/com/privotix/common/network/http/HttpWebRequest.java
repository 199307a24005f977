/*
 * Presents one IWebRequest to callers while delegating all work to an inner request created from
 * the URL. Every setter, begin, end and cancel is forwarded to it in call order. When the mDEBUG
 * field is true, a second request with a tagged name is built for the same URL and receives the
 * same calls, so both requests run side by side. In that mode begin wraps the caller's callback to
 * compare the two results. end clears the stored callback, so the wrapper stops passing results on
 * after it.
 */
package com.privotix.common.network.http;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

public final class HttpWebRequest implements IWebRequest {
    private static final String TAG = "HttpWebRequest";

    private IWebRequest mRequest = null;
    private IAsyncCallback mCallback = null;

    /**
     * Read in the constructor and in every forwarding method; mRequestDebug exists only when this
     * was true at construction, and every debug branch below relies on that.
     */
    private boolean mDEBUG = false;
    /**
     * Marks the debug request's responses; onResult drops any response whose tag contains it, so
     * the caller sees only the primary request's results.
     */
    private String mDEBUGTAG = "[DEBUG]";
    private IWebRequest mRequestDebug = null;
    private IAsyncCallback mCallbackDebug = null;
    /**
     * The last response seen by the debug wrapper; it is compared against the next one and cleared
     * in end.
     */
    private IWebResponse mResponseDebug = null;

    public HttpWebRequest(String url) {
        mRequest = new MyOkHttpWebRequest(url);

        if (mDEBUG) {
            mRequestDebug = new MyHttpURLConnectionWebRequest(mDEBUGTAG, url);
        }
    }

    @Override
    public void setLoggable(boolean loggable) {
        mRequest.setLoggable(loggable);

        if (mDEBUG) {
            mRequestDebug.setLoggable(loggable);
        }
    }

    @Override
    public void setBufferSize(int bufferSize) {
        mRequest.setBufferSize(bufferSize);

        if (mDEBUG) {
            mRequestDebug.setBufferSize(bufferSize);
        }
    }

    @Override
    public void setMethod(String method) {
        mRequest.setMethod(method);

        if (mDEBUG) {
            mRequestDebug.setMethod(method);
        }
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        mRequest.setUseCaches(useCaches);

        if (mDEBUG) {
            mRequestDebug.setUseCaches(useCaches);
        }
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        mRequest.setInstanceFollowRedirects(followRedirects);

        if (mDEBUG) {
            mRequestDebug.setInstanceFollowRedirects(followRedirects);
        }
    }

    @Override
    public void setContentType(String contentType) {
        mRequest.setContentType(contentType);

        if (mDEBUG) {
            mRequestDebug.setContentType(contentType);
        }
    }

    @Override
    public void setContentLengthLong(long contentLengthLong) {
        mRequest.setContentLengthLong(contentLengthLong);

        if (mDEBUG) {
            mRequestDebug.setContentLengthLong(contentLengthLong);
        }
    }

    @Override
    public void addHeader(String key, String value) {
        mRequest.addHeader(key, value);

        if (mDEBUG) {
            mRequestDebug.addHeader(key, value);
        }
    }

    @Override
    public void setConnectTimeoutMS(int connectTimeoutMS) {
        mRequest.setConnectTimeoutMS(connectTimeoutMS);

        if (mDEBUG) {
            mRequestDebug.setConnectTimeoutMS(connectTimeoutMS);
        }
    }

    @Override
    public void setReadTimeoutMS(int readTimeoutMS) {
        mRequest.setReadTimeoutMS(readTimeoutMS);

        if (mDEBUG) {
            mRequestDebug.setReadTimeoutMS(readTimeoutMS);
        }
    }

    @Override
    public void setWriteTimeoutMS(int writeTimeoutMS) {
        mRequest.setWriteTimeoutMS(writeTimeoutMS);

        if (mDEBUG) {
            mRequestDebug.setWriteTimeoutMS(writeTimeoutMS);
        }
    }

    @Override
    public void begin(IAsyncCallback callback) {
        // In debug mode both requests share one wrapper callback, so they also take their input
        // and output streams from the same caller callback.
        if (mDEBUG) {
            mCallback = callback;
            mCallbackDebug = new IAsyncCallback() {
                @Override
                public InputStream getInputStream() {
                    // Reads mCallback at call time, so after end clears it, the wrapper returns
                    // null streams.
                    if (mCallback != null) {
                        return mCallback.getInputStream();
                    }
                    return null;
                }

                @Override
                public OutputStream getOutputStream(int code) {
                    if (mCallback != null) {
                        return mCallback.getOutputStream(code);
                    }
                    return null;
                }

                @Override
                public void onResult(IWebResponse response) {
                    // The first response is stored, and each later one is compared with the
                    // previous one by status code only: for example, 200 then 404 logs both
                    // responses, while 200 then 200 logs nothing.
                    if (mResponseDebug == null) {
                        mResponseDebug = response;
                    } else {
                        if (response.getCode() != mResponseDebug.getCode()) {
                            Log.e(TAG, "HttpWebRequest, begin, onResult"
                                    + ", response: " + "\n"
                                    + "[tag: " + response.getTag()
                                    + ", url: " + response.getUrl()
                                    + ", code: " + response.getCode()
                                    + ", message: " + response.getMessage() + "]"
                                    + "\n" + "not equals to last response: " + "\n"
                                    + "[tag: " + mResponseDebug.getTag()
                                    + ", url: " + mResponseDebug.getUrl()
                                    + ", code: " + mResponseDebug.getCode()
                                    + ", message: " + mResponseDebug.getMessage() + "]");
                        }
                        mResponseDebug = response;
                    }
                    if (mCallback != null && !response.getTag().contains(mDEBUGTAG)) {
                        mCallback.onResult(response);
                    }
                }
            };

            // From here on, the wrapper replaces the caller's callback for both requests.
            callback = mCallbackDebug;
        }

        // The primary request starts first; outside debug mode it gets the caller's callback
        // directly.
        mRequest.begin(callback);

        if (mDEBUG) {
            mRequestDebug.begin(callback);
        }
    }

    @Override
    public void end() {
        mRequest.end();
        // Dropped so that the wrapper created in begin stops reaching the caller after end.
        mCallback = null;

        if (mDEBUG) {
            mRequestDebug.end();
            mCallbackDebug = null;
            // Cleared so that the next begin starts comparing from a fresh first response.
            mResponseDebug = null;
        }
    }

    @Override
    public void cancel() {
        // Unlike end, cancel leaves mCallback set.
        mRequest.cancel();

        if (mDEBUG) {
            mRequestDebug.cancel();
        }
    }
}
