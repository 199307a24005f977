/*
 * Runs one HTTP request at a time through HttpURLConnection on a thread of its own. The setters
 * fill fields that begin reads. begin checks the URL and method, stores the callback and starts a
 * thread that runs request. request applies the settings, sends the callback's input as a POST
 * body, reads the status and headers, and streams the body to the callback. It then calls onResult
 * and calls end unless end already ran. end and cancel may come from other threads, which share
 * the connection, callback and cancel flag through volatile fields.
 */
package com.privotix.common.network.http;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 使用HttpURLConnection请求类
 * 每次begin在一个新线程中完成请求，结果与MyOkHttpWebRequest相同方式回调
 */
class MyHttpURLConnectionWebRequest implements IWebRequest {

    private static final String TAG = "MyHttpURLConnectionWebRequest";

    private boolean mLoggable = false;                  //是否允许日志打印
    private String mTag = TAG;                          //此类打印的流水号
    private String mUrl = "";                           //网络请求的url串
    private int mBufferSize = 4096;                     //对象拷贝时数据缓存的大小
    private String mMethod = "GET";                     //请求的动作，如GET/POST
    private boolean mUseCaches = false;                 //是否使用缓存对象
    private boolean mFollowRedirects = true;            //是否可以301/302跳转
    private String mContentType = "";                   //请求体的类型
    /**
     * Any value of 0 or less selects chunked streaming in request.
     */
    private long mContentLengthLong = 0;                //请求体的大小，0表示未知（分块发送）
    private HashMap<String, String> mHeaders = new HashMap<>(); //请求头的内容
    private int mConnectTimeoutMS = 0;                  //连接超时，0表示不超时
    private int mReadTimeoutMS = 0;                     //读数据超时，0表示不超时
    /**
     * Non-null from begin until end runs; begin does nothing while it is set.
     */
    private Thread mThread = null;                      //一次Http请求的线程
    /**
     * Published by the request thread right after opening so cancel can disconnect it from another
     * thread; request compares it with its local copy to tell whether end already ran.
     */
    private volatile HttpURLConnection mConnection = null; //一次Http请求的连接
    private volatile IAsyncCallback mCallback = null;   //一次Http请求回调对象
    /**
     * begin resets it; request checks it once, right after opening, to catch a cancel that came
     * before any connection existed.
     */
    private volatile boolean mCanceled = false;         //是否已取消

    /**
     * @param tag: 此类打印的流水号，区分实例
     * @param url: 网络请求的url串
     */
    public MyHttpURLConnectionWebRequest(String tag, String url) {
        // The tag is appended to the class name, so tag "7" gives the log and thread name
        // "MyHttpURLConnectionWebRequest7".
        mTag += (tag == null) ? "" : tag;
        mUrl = url;
    }

    @Override
    public void setLoggable(boolean loggable) {
        mLoggable = loggable;
    }

    @Override
    public void setBufferSize(int bufferSize) {
        // copy allocates a buffer of this size, and reading into a zero-length buffer returns 0
        // forever, so non-positive sizes are logged and ignored.
        if (bufferSize <= 0) {
            Log.e(mTag, "setBufferSize, value: " + bufferSize + " <= 0, current: " + mBufferSize);
            return;
        }
        mBufferSize = bufferSize;
    }

    @Override
    public void setMethod(String method) {
        if (method != null) {
            // Upper-cased so the POST check in request also matches "post"; null keeps the
            // previous method.
            mMethod = method.toUpperCase();
        }
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        mUseCaches = useCaches;
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        mFollowRedirects = followRedirects;
    }

    @Override
    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    @Override
    public void setContentLengthLong(long contentLengthLong) {
        mContentLengthLong = contentLengthLong;
    }

    @Override
    public void addHeader(String key, String value) {
        // A later value for the same key replaces the earlier one; entries with a null key or
        // value are stored but skipped in request.
        mHeaders.put(key, value);
    }

    @Override
    public void setConnectTimeoutMS(int connectTimeoutMS) {
        mConnectTimeoutMS = connectTimeoutMS;
    }

    @Override
    public void setReadTimeoutMS(int readTimeoutMS) {
        mReadTimeoutMS = readTimeoutMS;
    }

    /**
     * HttpURLConnection没有写超时，写数据受读超时限制
     */
    @Override
    public void setWriteTimeoutMS(int writeTimeoutMS) {
        if (mLoggable) {
            Log.d(mTag, "setWriteTimeoutMS: " + writeTimeoutMS + ", not supported");
        }
    }

    @Override
    public void begin(IAsyncCallback callback) {
        // A second begin before end is ignored, and its callback never hears back.
        if (mThread != null) {
            if (mLoggable) {
                Log.w(mTag, "begin, call...");
            }
            return;
        }

        // Bad input is reported at once on the caller's thread, with code -1 for a missing URL or
        // -2 for a missing method; no thread starts and mThread stays null.
        if (mUrl == null || mUrl.isEmpty() || mMethod == null || mMethod.isEmpty()) {
            boolean noUrl = mUrl == null || mUrl.isEmpty();
            String message = noUrl ? "url null or empty" : "method null or empty";
            Log.e(mTag, "begin, " + message);
            if (callback != null) {
                final IWebResponse callbackResponse = new HttpWebResponse(mTag, message);
                callbackResponse.setCode(noUrl ? -1 : -2);
                callbackResponse.setMessage(message);
                callback.onResult(callbackResponse);
            }
            return;
        }

        // Both are set before start, so the new thread sees them.
        mCallback = callback;   //记录请求回调对象
        mCanceled = false;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                request();
            }
        }, mTag);
        mThread.start();
    }

    /**
     * 在请求线程中：发送请求头和请求体，读取响应码、响应头，把响应体写入回调输出流
     */
    private void request() {
        final IWebResponse callbackResponse = new HttpWebResponse(mTag, mUrl);
        HttpURLConnection connection = null;
        try {
            // openConnection does not connect yet; publishing the connection here lets a cancel
            // from now on disconnect it.
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            mConnection = connection;
            // Catches a cancel that came after begin but before mConnection was set, when cancel
            // had nothing to disconnect.
            if (mCanceled) {
                throw new IOException("Canceled");
            }
            connection.setRequestMethod(mMethod);
            connection.setUseCaches(mUseCaches);
            connection.setInstanceFollowRedirects(mFollowRedirects);
            connection.setConnectTimeout(mConnectTimeoutMS);
            connection.setReadTimeout(mReadTimeoutMS);
            if (mContentType != null && !mContentType.isEmpty()) {
                connection.setRequestProperty("Content-Type", mContentType);
            }
            for (Map.Entry<String, String> entry : mHeaders.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // Only POST sends a body, so no other method asks the callback for an input stream.
            if (mMethod.contentEquals("POST")) {
                //将回调输入流写入请求体
                connection.setDoOutput(true);
                // A known length is sent in fixed-length mode; otherwise the body goes out
                // chunked, in chunks of mBufferSize bytes (4096 by default).
                if (mContentLengthLong > 0) {
                    connection.setFixedLengthStreamingMode(mContentLengthLong);
                } else {
                    connection.setChunkedStreamingMode(mBufferSize);
                }
                // Read into a local once, because end may clear mCallback from another thread at
                // any moment.
                IAsyncCallback callback = mCallback;
                InputStream inputStream = callback != null ? callback.getInputStream() : null;
                OutputStream outputStream = connection.getOutputStream();
                // With no input stream the body is empty, but the output stream is still opened
                // and closed.
                if (inputStream != null) {
                    copy(inputStream, outputStream);
                    inputStream.close();
                }
                outputStream.close();
            }

            // Sends the request if it has not gone out yet, and blocks until the status line
            // arrives or the read timeout expires.
            int code = connection.getResponseCode();
            String message = connection.getResponseMessage();
            if (mLoggable) {
                Log.d(mTag, "begin, code: " + code + ", message: " + message);
            }
            callbackResponse.setCode(code);
            callbackResponse.setMessage(message == null ? "" : message);
            Map<String, String> headers = new HashMap<>();
            // Where a header repeats, the last value in its list wins; with two Set-Cookie lines,
            // only the second is kept.
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                //状态行的key为null
                if (entry.getKey() != null && !entry.getValue().isEmpty()) {
                    headers.put(entry.getKey(), entry.getValue().get(entry.getValue().size() - 1));
                }
            }
            callbackResponse.setHeaders(headers);

            // Status 400 and above reads the error stream, which can be null; the body is then
            // skipped, but the code and headers are still reported.
            InputStream inputStream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            IAsyncCallback callback = mCallback;
            if (inputStream != null) {
                // Returning null for a code lets the callback decline that body.
                OutputStream outputStream = callback != null ? callback.getOutputStream(code) : null;
                if (outputStream != null) {
                    copy(inputStream, outputStream);
                    outputStream.close();
                }
                inputStream.close();
            }
        } catch (Throwable e) {
            if (mLoggable) {
                Log.w(mTag, "begin, onFailure, exception: " + e.toString());
            }
            // Any failure, including the one a cancel's disconnect causes, overwrites an
            // already-read status with -5 and the exception text.
            callbackResponse.setCode(-5);
            callbackResponse.setMessage("onFailure, " + e.toString());
        }

        // Runs on the request thread, and only if end has not cleared the callback.
        IAsyncCallback callback = mCallback;
        if (callback != null) {
            callback.onResult(callbackResponse);           //请求回调
        }
        // Skipped when end already ran or a later begin owns a newer connection, so an old thread
        // never ends a newer request.
        if (mConnection == connection) {
            end();                                         //结束请求
        }
    }

    /**
     * Copies through one buffer until end of stream; a read or write error goes to request's
     * catch.
     */
    private void copy(InputStream inputStream, OutputStream outputStream) throws Exception {
        byte[] data = new byte[mBufferSize];
        int len;
        while ((len = inputStream.read(data)) != -1) {
            outputStream.write(data, 0, len);
        }
        outputStream.flush();
    }

    /**
     * Http请求结束，无论成功或失败，都需要调用这个方法，之后才能再次begin
     */
    @Override
    public void end() {
        if (mLoggable) {
            Log.d(mTag, "end");
        }
        // Clearing the callback first means a request still running delivers no onResult after
        // end.
        mCallback = null;
        cancel();
        mConnection = null;
        // Clearing the thread reference is what lets begin start a new request.
        mThread = null;
    }

    /**
     * 取消Http请求：断开连接，请求线程中的读写随即失败，以错误回调
     */
    @Override
    public void cancel() {
        if (mLoggable) {
            Log.d(mTag, "cancel...");
        }
        // The flag covers the time before a connection exists; disconnect covers the time after.
        mCanceled = true;
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }
}
