/*
 * Adapts OkHttp to the IWebRequest interface for one request at a time. The setters store the URL,
 * method, headers and buffer size, and put redirect and timeout settings on a client builder.
 * begin() builds the client once, checks the URL and method, builds the request and queues it on
 * OkHttp. For POST, the body is streamed from the callback's input stream. The response body is
 * copied into the callback's output stream before onResult is called. end() then clears the
 * callback and the call, so the same instance can begin again.
 */
package com.privotix.unityplugin.network.http;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

class MyOkHttpWebRequest implements IWebRequest {
    private static final String TAG = "MyOkHttpWebRequest";
    private boolean mLoggable = false;
    private String mTag = TAG;

    private String mUrl = "";
    /**
     * Chunk size in bytes, used both for the request body and for the response body copy.
     */
    private int mBufferSize = 4096;
    private String mMethod = "GET";
    private boolean mUseCaches = false;
    private String mContentType = "";
    private long mContentLengthLong = 0;
    private HashMap<String, String> mHeaders = new HashMap<String, String>();

    /**
     * Holds the redirect and timeout settings. It becomes mClient on the first begin(), so changes
     * made to it after that never reach the client.
     */
    private OkHttpClient.Builder mBuilder = null;
    private OkHttpClient mClient = null;
    /**
     * Non-null from the moment a call is created until end() runs. While it is set, begin()
     * returns without doing anything.
     */
    private Call mCall = null;
    /**
     * Read on OkHttp's threads by the body writer and by both response handlers. Each of them
     * copies it to a local first, because end() may set it to null at any time.
     */
    private IAsyncCallback mCallback = null;

    public MyOkHttpWebRequest(String tag, String url) {
        super();
        // The suffix is appended to the fixed tag. For example, tag "Login" gives
        // "MyOkHttpWebRequestLogin"; a null tag leaves the plain tag.
        mTag += (tag != null) ? (tag) : ("");
        mUrl = url;
        mBuilder = new OkHttpClient.Builder();
    }

    public MyOkHttpWebRequest(String url) {
        this("", url);
    }

    @Override
    public void setLoggable(boolean loggable) {
        mLoggable = loggable;
    }

    @Override
    public void setBufferSize(int bufferSize) {
        // Zero or a negative size is logged and ignored, and the current value (4096 by default)
        // is kept.
        if (bufferSize <= 0) {
            Log.e(mTag, "setBufferSize, value: " + bufferSize + " <= 0, current: " + mBufferSize);
            return;
        }
        mBufferSize = bufferSize;
    }

    @Override
    public void setMethod(String method) {
        mMethod = method;
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        // 不实现
        mUseCaches = useCaches;
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        mBuilder.followRedirects(followRedirects);
    }

    @Override
    public void setContentType(String contentType) {
        // 不实现
        mContentType = contentType;
    }

    @Override
    public void setContentLengthLong(long contentLengthLong) {
        // 不实现
        mContentLengthLong = contentLengthLong;
    }

    @Override
    public void addHeader(String key, String value) {
        // A repeated key replaces its earlier value. Null keys and values are stored here but
        // skipped when the request is built.
        mHeaders.put(key, value);
    }

    @Override
    public void setConnectTimeoutMS(int timeoutMS) {
        // Like the other builder settings, this only takes effect if it is called before the first
        // begin().
        mBuilder.connectTimeout(timeoutMS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void setReadTimeoutMS(int timeoutMS) {
        mBuilder.readTimeout(timeoutMS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void setWriteTimeoutMS(int timeoutMS) {
        mBuilder.writeTimeout(timeoutMS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void begin(final IAsyncCallback asyncCallback) {
        // The client is built lazily and then reused for every later call on this instance.
        if (mClient == null) {
            mClient = mBuilder.build();
        }
        // A second begin() while a call is pending is dropped silently: its callback never hears
        // anything.
        if (mCall != null) {
            if (mLoggable) {
                Log.w(mTag, "begin, call...");
            }
            return;
        }

        // Validation failures report on the caller's thread, before anything is queued. The
        // response gets code -1, and the error text takes the place where the URL normally goes.
        if ((mUrl == null) || (mUrl.isEmpty())) {
            Log.e(mTag, "begin, url null or empty");
            if (asyncCallback != null) {
                IWebResponse response = new HttpWebResponse(mTag, "url null or empty");
                response.setCode(-1);
                asyncCallback.onResult(response);
            }
            return;
        }
        if ((mMethod == null) || (mMethod.isEmpty())) {
            Log.e(mTag, "begin, method null or empty");
            if (asyncCallback != null) {
                IWebResponse response = new HttpWebResponse(mTag, "method null or empty");
                response.setCode(-1);
                asyncCallback.onResult(response);
            }
            return;
        }

        // Stored only after validation passes, because the queued handlers read the callback from
        // this field rather than from the parameter.
        mCallback = asyncCallback;
        try {
            Request.Builder requestBuilder = new Request.Builder();

            requestBuilder.url(mUrl);

            if (mHeaders != null) {
                Iterator<Map.Entry<String, String>> entries = mHeaders.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, String> entry = entries.next();
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if ((key == null) || (value == null)) {
                        continue;
                    }
                    requestBuilder.addHeader(key, value);
                }
            }

            RequestBody requestBody = null;
            // Any method other than GET and POST also gets a null body. For methods such as PUT,
            // OkHttp's method() throws on a null body, and the outer catch reports that with code
            // -1.
            if (mMethod.contentEquals("GET")) {
                // 不需要内容
            } else if (mMethod.contentEquals("POST")) {
                // contentLength() is not overridden, so OkHttp treats the length as unknown. The
                // media type is fixed here, whatever setContentType stored.
                requestBody = new RequestBody() {
                    @Override
                    public MediaType contentType() {
                        return MediaType.parse("text/x-markdown; charset=utf-8");
                    }
                    @Override
                    public void writeTo(BufferedSink sink) {
                        InputStream input = null;
                        IAsyncCallback callback = mCallback;
                        if (callback != null) {
                            input = callback.getInputStream();
                        }
                        if (input != null) {
                            try {
                                byte[] buffer = new byte[mBufferSize];
                                do {
                                    // The copy runs in mBufferSize chunks until read() returns -1
                                    // at end of stream.
                                    int len = input.read(buffer);
                                    if (len == -1) {
                                        break;
                                    }
                                    sink.write(buffer, 0, len);
                                } while (true);
                                sink.flush();
                                sink.close();
                                sink = null;
                            } catch (Throwable t) {
                                Log.e(mTag, "begin, write to request, Throwable: " + t.toString());
                            }
                            try {
                                input.close();
                                input = null;
                            } catch (Throwable t) {
                                if (mLoggable) {
                                    Log.e(mTag, "begin, callback input close, Throwable: " + t.toString());
                                }
                            }
                        }
                    }
                };
            }
            requestBuilder.method(mMethod, requestBody);

            Request request = requestBuilder.build();

            // The call is kept before it is queued, so cancel() and end() can reach it as soon as
            // begin() returns.
            mCall = mClient.newCall(request);
            if (mLoggable) {
                Log.d(mTag, "begin, call: " + mCall.toString());
            }

            // Both handlers run on OkHttp's dispatcher thread, not on the thread that called
            // begin().
            mCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (mLoggable) {
                        Log.w(mTag, "begin, onFailure, call: " + call.toString() + ", exception: " + e.toString());
                    }

                    // Failures, including cancellation, reach onResult with code -1 and the
                    // exception text as the message.
                    IWebResponse response = new HttpWebResponse(mTag, mUrl);
                    response.setCode(-1);
                    response.setMessage(e.toString());
                    IAsyncCallback callback = mCallback;
                    if (callback != null) {
                        callback.onResult(response);
                    }

                    end();
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (mLoggable) {
                        Log.d(mTag, "begin, onResponse, call: " + call.toString() + ", response: " + response.toString());
                    }

                    int code = response.code();
                    String message = response.message();
                    if (message == null) {
                        message = "";
                    }
                    if (mLoggable) {
                        Log.d(mTag, "begin, code: " + code + ", message: " + message);
                    }

                    IWebResponse wrappedResponse = new HttpWebResponse(mTag, mUrl);
                    wrappedResponse.setCode(code);
                    wrappedResponse.setMessage(message);
                    Map<String, String> headers = new HashMap<String, String>();
                    // header(name) returns only the last value, so a header sent several times
                    // shows up once in the map.
                    for (String name : response.headers().names()) {
                        headers.put(name, response.header(name));
                    }
                    wrappedResponse.setHeaders(headers);
                    // The whole body is copied into the callback's stream before onResult.
                    // onResult therefore sees the body already written; if the copy failed, it is
                    // called with code -1 and the exception text instead of the status.
                    IAsyncCallback callback = mCallback;
                    // If no output stream is supplied for this code, the body is never read, but
                    // onResult still gets the real status.
                    if (callback != null) {
                        InputStream input = null;
                        OutputStream output = null;
                        try {
                            input = response.body().byteStream();
                            if (input != null) {
                                // The status code is passed in so that the callback can pick a
                                // destination for each code.
                                output = callback.getOutputStream(code);
                                if (output != null) {
                                    byte[] buffer = new byte[mBufferSize];
                                    while (true) {
                                        int len = input.read(buffer);
                                        if (len == -1) {
                                            break;
                                        }
                                        output.write(buffer, 0, len);
                                    }
                                    output.flush();
                                }
                            }
                        } catch (Throwable t) {
                            // A failed copy overrides the HTTP status with -1, so the callback
                            // cannot tell a failed download from a transport failure.
                            Log.e(mTag, "begin, read from request, Throwable: " + t.toString());
                            wrappedResponse.setCode(-1);
                            wrappedResponse.setMessage(t.toString());
                        } finally {
                            if (output != null) {
                                try {
                                    output.close();
                                    output = null;
                                } catch (Throwable t) {
                                    if (mLoggable) {
                                        Log.e(mTag, "begin, callback output close, Throwable: " + t.toString());
                                    }
                                }
                            }
                            if (input != null) {
                                try {
                                    input.close();
                                    input = null;
                                } catch (Throwable t) {
                                    if (mLoggable) {
                                        Log.e(mTag, "begin, request input close, Throwable: " + t.toString());
                                    }
                                }
                            }
                        }

                        callback.onResult(wrappedResponse);
                    } else {
                        // Without a callback, the response is closed unread so its connection is
                        // released.
                        response.close();
                    }

                    // Clears mCall, which lets a later begin() on this instance start a new call.
                    end();
                }
            });
        } catch (Throwable t) {
            Log.e(mTag, "begin, Throwable: " + t.toString());
            if (asyncCallback != null) {
                IWebResponse response = new HttpWebResponse(mTag, "Throwable: " + t.toString());
                response.setCode(-1);
                asyncCallback.onResult(response);
            }
        }
    }

    @Override
    public void end() {
        if (mLoggable) {
            Log.d(mTag, "end");
        }
        mCallback = null;

        // Cancelling the call that just finished has no effect on the result already delivered.
        // Either way, the field is cleared afterwards.
        if ((mCall != null) && (!mCall.isCanceled())) {
            mCall.cancel();
        }
        mCall = null;
    }

    @Override
    public void cancel() {
        if (mLoggable) {
            Log.d(mTag, "cancel...");
        }
        // Unlike end(), this keeps mCall set. begin() therefore stays blocked until the failure
        // handler (or an explicit end()) clears it.
        if (mCall != null) {
            mCall.cancel();
        }
    }
}
