/*
 * Wraps one reusable OkHttp client behind the IWebRequest contract so a caller can send one
 * asynchronous HTTP request at a time. Setters stage headers, method, body type and timeouts on an
 * OkHttpClient.Builder. begin() builds the client, streams the request body from the callback's
 * input stream and copies the response body into the callback's output stream. onResult is
 * reported for success, validation errors and failures. On an HTTP/2 stream reset, the request is
 * retried once with the client rebuilt for HTTP/1.1. end() clears the per-request state so that
 * the next begin() can start.
 */
package com.privotix.common.network.http;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;
import okhttp3.internal.http2.StreamResetException;

import okio.BufferedSink;

/**
 * 使用OkHttp请求类
 * 支持连接池、扩展二进制输入或输出
 */
class MyOkHttpWebRequest implements IWebRequest {

    /**
     * Prefix for every log tag; the constructor appends the caller's tag to it.
     */
    private static final String TAG = "MyOkHttpWebRequest";

    private boolean mLoggable = false;                  //是否允许日志打印，设置此标记，才能打印日志
    private String mTag = TAG;                          //此类打印的流水号
    private String mUrl = "";                           //网络请求的url串
    /**
     * Size of the byte array used for every stream copy: the JSON body read, the streamed body
     * write and the response body copy.
     */
    private int mBufferSize = 4096;                     //对象拷贝时数据缓存的大小
    private String mMethod = "GET";                     //请求的动作，如GET/POST/PUT/DELETE等
    private boolean mUseCaches = false;                 //是否使用缓存对象
    private String mContentType = "";                   //设置请求体的类型
    private long mContentLengthLong = 0;                //设置请求体的大小
    /**
     * A HashMap, so adding the same key twice keeps only the last value, and only one header line
     * per name is sent.
     */
    private HashMap<String, String> mHeaders = new HashMap<>(); //设置请求头的内容
    /**
     * Setters write into this builder, but they reach the network only when begin() next builds
     * mClient from it.
     */
    private OkHttpClient.Builder mBuilder = null;       //可配置的Http请求对象建造者
    /**
     * Built lazily by the first begin() and reused by later requests, until reconfigureBuilder()
     * sets it back to null.
     */
    private OkHttpClient mClient = null;                //请求客户端实例
    /**
     * Non-null while a request is in flight; begin() refuses to start another request until end()
     * clears it.
     */
    private Call mCall = null;                          //一次Http请求
    /**
     * Set by begin() and cleared by end(); the response and failure handlers read it into a local
     * first, because end() may null it.
     */
    private IAsyncCallback mCallback = null;            //一次Http请求回调对象
    
    // ===== HTTP/2 降级重试机制 =====
    private boolean mHasRetried = false;                // 是否已经重试过（避免无限重试）
    /**
     * The two flags cooperate: mHasRetried limits the stream-reset retry to one per request and is
     * reset in end(), while mNeedDowngrade tells reconfigureBuilder() to apply the HTTP/1.1
     * settings.
     */
    private boolean mNeedDowngrade = false;              // 是否需要降级SSL配置（标记变量，在reconfigureBuilder时应用）

    /**
     * 类构造方法
     *
     * @param tag: 此类打印的流水号，区分实例
     * @param url: 网络请求的url串
     */
    public MyOkHttpWebRequest(String tag, String url) {
        // With tag "7" the log tag becomes "MyOkHttpWebRequest7"; a null tag leaves just the base
        // name.
        mTag += (tag == null) ? "" : tag;
        mUrl = url;

        // Only builder configuration happens here; no client or connection is created until
        // begin().
        mBuilder = new OkHttpClient.Builder();

        //兼容Android<=7.1的ssl问题
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Runs only below API 26, installing a TLSv1.2 SSLContext around CustomTrustManager
            // for the older platform TLS stack.
            try {
                CustomTrustManager trustManager = new CustomTrustManager();
                final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                if (mLoggable) {
                    Log.d(mTag, "MyOkHttpWebRequest, SSLContext Use TLSv1.2");
                }
                // HTTP/2 is switched off on these older devices, so every request there uses
                // HTTP/1.1.
                mBuilder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
                sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
                mBuilder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);

                // The two fives are five idle connections kept and a five-minute idle eviction,
                // matching the pool built in reconfigureBuilder().
                ConnectionPool pool = new ConnectionPool(5, 5, TimeUnit.MINUTES); //连接池-连接复用，最大5个空闲连接，不活动连接5分钟后回收
                mBuilder.connectionPool(pool).retryOnConnectionFailure(true);
            } catch (Exception e) {
                Log.e(mTag, "MyOkHttpWebRequest, Use Downgrade Exception:" + e);
                // If the SSLContext cannot be created or initialised, the platform default TLS is
                // kept, but HTTP/1.1 and 60-second connect and read timeouts are still forced.
                mBuilder.protocols(Collections.singletonList(Protocol.HTTP_1_1)).connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * 类构造方法
     *
     * @param url: 网络请求的url串
     */
    public MyOkHttpWebRequest(String url) {
        // An empty tag gives a log tag of exactly "MyOkHttpWebRequest".
        this("", url);
    }

    /**
     * 网络请求时，是否打印日志
     *
     * @param loggable: true表示打印日志
     */
    @Override
    public void setLoggable(boolean loggable) {
        mLoggable = loggable;
    }

    /**
     * 对象拷贝时，设置缓存大小
     *
     * @param bufferSize: 默认大小 4096
     */
    @Override
    public void setBufferSize(int bufferSize) {
        // Zero or negative sizes would make every copy buffer useless, so they are rejected and
        // the previous size stays.
        if (bufferSize <= 0) {
            Log.e(mTag, "setBufferSize, value: " + bufferSize + " <= 0, current: " + mBufferSize);
            return;
        }

        if (mLoggable) {
            Log.d(mTag, "setBufferSize: " + bufferSize);
        }
        mBufferSize = bufferSize;
    }

    /**
     * 设置请求的方法
     *
     * @param method: POST/GET/HEAD
     */
    @Override
    public void setMethod(String method) {
        if (mLoggable) {
            Log.d(mTag, "setMethod: " + method);
        }
        if (method != null) {
            // Uppercasing lets begin() match "post" against "POST"; a null method is ignored and
            // the previous one is kept.
            mMethod = method.toUpperCase();
        }
    }

    /**
     * 设置请求的Caches
     *
     * @param useCaches: true表示使用缓存
     */
    @Override
    public void setUseCaches(boolean useCaches) {
        if (mLoggable) {
            Log.d(mTag, "setUseCaches: " + useCaches);
        }
        mUseCaches = useCaches;
    }

    /**
     * 设置是否可以301/302跳转
     *
     * @param instanceFollowRedirects: true 表示可以301/302跳转
     */
    @Override
    public void setInstanceFollowRedirects(boolean instanceFollowRedirects) {
        if (mLoggable) {
            Log.d(mTag, "setInstanceFollowRedirects: " + instanceFollowRedirects);
        }
        // Applies only to clients built after this call, so it must be set before the first
        // begin().
        mBuilder.followRedirects(instanceFollowRedirects);
    }

    /**
     * 设置請求數據類型
     *
     * @param contentType: 如 application/json
     */
    @Override
    public void setContentType(String contentType) {
        if (mLoggable) {
            Log.d(mTag, "setContentType: " + contentType);
        }
        mContentType = contentType;
    }

    /**
     * 设置請求的數據大小
     *
     * @param contentLengthLong: 數據大小
     */
    @Override
    public void setContentLengthLong(long contentLengthLong) {
        if (mLoggable) {
            Log.d(mTag, "setContentLengthLong: " + contentLengthLong);
        }
        mContentLengthLong = contentLengthLong;
    }

    /**
     * 添加需要設置的報頭
     *
     * @param key:   键值
     * @param value: 键值对应的内容
     */
    @Override
    public void addHeader(String key, String value) {
        if (mLoggable) {
            Log.d(mTag, "addHeader, key: " + key + ", value: " + value);
        }
        // A null key or null value is stored here but skipped when begin() copies headers into the
        // request.
        mHeaders.put(key, value);
    }

    /**
     * 设置Http请求连接的超时时间
     *
     * @param msec: 毫秒
     */
    @Override
    public void setConnectTimeoutMS(int msec) {
        if (mLoggable) {
            Log.d(mTag, "setConnectTimeoutMS: " + msec);
        }
        // The value is scaled by five, so 2000 ms gives a 10000 ms connect timeout. Values above
        // Integer.MAX_VALUE / 5 can wrap to a negative number, which OkHttp rejects with
        // IllegalArgumentException.
        msec *= 5;
        mBuilder.connectTimeout(msec, TimeUnit.MILLISECONDS);
    }

    /**
     * 设置Http请求读数据完成的超时时间
     *
     * @param msec: 毫秒
     */
    @Override
    public void setReadTimeoutMS(int msec) {
        if (mLoggable) {
            Log.d(mTag, "setReadTimeoutMS: " + msec);
        }
        // Same five-fold scaling as the connect timeout: 3000 ms becomes 15000 ms of read timeout.
        msec *= 5;
        mBuilder.readTimeout(msec, TimeUnit.MILLISECONDS);
    }

    /**
     * 设置Http请求写数据完成的超时时间
     *
     * @param msec: 毫秒
     */
    @Override
    public void setWriteTimeoutMS(int msec) {
        if (mLoggable) {
            Log.d(mTag, "setWriteTimeoutMS: " + msec);
        }
        // The write timeout is scaled by ten instead of five, so 2000 ms becomes 20000 ms.
        msec *=10;
        mBuilder.writeTimeout(msec, TimeUnit.MILLISECONDS);
    }

    /**
     * 重新配置Builder（用于重试时应用降级配置）
     * 根据 mNeedDowngrade 标志位决定是否降级到 HTTP/1.1
     */
    private void reconfigureBuilder() {
        // 由当前客户端重新创建Builder，保留已设置的超时和跳转
        mBuilder = mClient.newBuilder();
        
        // 重新应用所有配置
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Mirrors the constructor's pre-API-26 setup, but chooses the TLS context from
            // mNeedDowngrade. mBuilder came from mClient.newBuilder(), so this method needs a
            // client that begin() has already built.
            try {
                CustomTrustManager trustManager = new CustomTrustManager();
                final SSLContext sslContext;
                
                // In the shown code the only caller is the stream-reset handler, which sets this
                // flag to true first.
                if (mNeedDowngrade) {
                    // 降级配置：使用TLS 1.1和HTTP/1.1
                    if (mLoggable) {
                        Log.d(mTag, "MyOkHttpWebRequest, reconfigureBuilder, SSLContext Use TLSv1.1");
                    }
                    // The downgrade path pairs a TLSv1.1 context with a connection spec that turns
                    // off TLS extensions.
                    sslContext = SSLContext.getInstance("TLSv1.1");
                    // 禁用TLS扩展
                    ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
                            .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1)
                            .supportsTlsExtensions(false)
                            .build();
                    // Replaces the builder's connection specs with this single spec.
                    mBuilder.connectionSpecs(Collections.singletonList(spec));
                } else {
                    // 使用标准配置：尝试TLS 1.2
                    if (mLoggable) {
                        Log.d(mTag, "MyOkHttpWebRequest, reconfigureBuilder, SSLContext Use TLSv1.2");
                    }
                    sslContext = SSLContext.getInstance("TLSv1.2");
                }
                // Both pre-API-26 branches end on HTTP/1.1, so on these devices the retry changes
                // only the TLS setup.
                mBuilder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
                sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
                mBuilder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);

                // newBuilder() would otherwise keep the old client's pool, so a fresh pool stops
                // the rebuilt client from reusing connections opened under the old settings.
                ConnectionPool pool = new ConnectionPool(5, 5, TimeUnit.MINUTES);
                mBuilder.connectionPool(pool).retryOnConnectionFailure(true);
                if (mLoggable) {
                    Log.d(mTag, "MyOkHttpWebRequest, reconfigureBuilder, Use Downgrade Config:" + mNeedDowngrade);
                }
            } catch (Exception e) {
                // 回退到降级配置
                Log.e(mTag, "MyOkHttpWebRequest, reconfigureBuilder, Use Downgrade Exception:" + e);
                // Same fallback as in the constructor, with HTTP/1.1 and 60-second connect and
                // read timeouts.
                mBuilder.protocols(Collections.singletonList(Protocol.HTTP_1_1))
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS);
            }
        } else {
            // Android 8.0+：根据降级标志决定是否降级
            if (mNeedDowngrade) {
                // 降级配置：强制使用HTTP/1.1（禁用HTTP/2）
                if (mLoggable) {
                    Log.d(mTag, "MyOkHttpWebRequest, reconfigureBuilder, Force HTTP/1.1 (disable HTTP/2)");
                }
                // On API 26 and above, forcing HTTP/1.1 is the whole downgrade; the TLS setup
                // inherited from the previous client stays unchanged.
                mBuilder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
            }
            // This branch also gets a fresh pool, which drops the HTTP/2 connections held by the
            // previous client.
            ConnectionPool pool = new ConnectionPool(5, 5, TimeUnit.MINUTES);
            mBuilder.connectionPool(pool).retryOnConnectionFailure(true);
            if (mLoggable) {
                Log.d(mTag, "MyOkHttpWebRequest, reconfigureBuilder, Use Downgrade Config:" + mNeedDowngrade);
            }
        }
        
        // 重置客户端，下次 begin() 时会重新构建
        mClient = null;
    }

    /**
     * Http请求启动（异步方式）
     *
     * @param callback: 异步请求结果回调
     */
    @Override
    public void begin(IAsyncCallback callback) {
        //创建新请求实例
        if (mClient == null) {
            // Only the first begin(), or the first one after reconfigureBuilder(), builds a
            // client; otherwise the existing client and its pool are reused.
            mClient = mBuilder.build();                 //创建 OkHttpClient（Builder 模式）
        }

        // A second begin() while a request is in flight returns silently, and its callback never
        // receives a result.
        if (mCall != null) {
            if (mLoggable) {
                Log.w(mTag, "begin, call...");
            }
            return;
        }

        // Code -1 is reported straight to the given callback, and mCallback is left untouched.
        if (mUrl == null || mUrl.isEmpty()) {
            Log.e(mTag, "begin, url null or empty");
            if (callback != null) {
                final IWebResponse callbackResponse = new HttpWebResponse(mTag, "url null or empty");
                callbackResponse.setCode(-1);
                callbackResponse.setMessage("url null or empty");
                callback.onResult(callbackResponse);
            }
            return;
        }

        // Code -2 can appear only if mMethod was set empty, because setMethod ignores null.
        if (mMethod == null || mMethod.isEmpty()) {
            Log.e(mTag, "begin, method null or empty");
            if (callback != null) {
                final IWebResponse callbackResponse = new HttpWebResponse(mTag, "method null or empty");
                callbackResponse.setCode(-2);
                callbackResponse.setMessage("method null or empty");
                callback.onResult(callbackResponse);
            }
            return;
        }

        // Stored before the body is built, because both body paths read the input stream through
        // mCallback.
        mCallback = callback;   //记录请求回调对象

        try {
            final Request.Builder builder = new Request.Builder();      //创建 Request（通常用 Builder 模式）
            builder.url(mUrl);
            // Header order follows HashMap iteration, so it is not the order in which addHeader
            // was called.
            if (mHeaders != null) {
                //添加HTTP Header（如 Token、Content-Type 等）
                for (Map.Entry<String, String> entry : mHeaders.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (key != null && value != null) {
                        builder.addHeader(key, value);
                    }
                }
            }

            RequestBody requestBody = null;
            // Only POST gets a body; any other method is sent with a null body. For PUT this makes
            // OkHttp throw, which the outer catch reports as code -4.
            if (mMethod.contentEquals("POST")) {
                //POST请求类型为 application/json 时，将回调输入流读成字符串作为请求体
                if (mContentType != null && mContentType.toLowerCase().contains("application/json")) {
                    // If reading the stream fails partway, this stays empty, because it is
                    // assigned only after the loop has finished; the request then goes out with an
                    // empty JSON body.
                    String inputJson = "";
                    InputStream inputStream = null;
                    if (mCallback != null) {
                        inputStream = mCallback.getInputStream();
                    }

                    if (inputStream != null) {
                        try {
                            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                            byte[] data = new byte[mBufferSize];
                            int len, totalLen = 0;

                            // Rewinds the callback's stream so that a retried begin() sends the
                            // body from the start. A stream without mark support throws here, and
                            // the body is left empty.
                            inputStream.reset();
                            while ((len = inputStream.read(data)) != -1) {
                                outputStream.write(data, 0, len);
                                if (mLoggable) {
                                    totalLen +=len;
                                    Log.d(mTag, "begin, callback input write len: " + len + ", totalLen: " + totalLen);
                                }
                            }
                            outputStream.flush();
                            // Converts with the platform default charset, and RequestBody.create
                            // then encodes the string using the charset of the parsed media type.
                            inputJson = outputStream.toString();
                            outputStream.close();
                        } catch (Throwable e) {
                            if (mLoggable) {
                                Log.e(mTag, "begin, callback input write Throwable: " + e.toString());
                            }
                        }
                    }
                    if (mLoggable) {
                        Log.d(mTag, "begin, callback input json length: " + inputJson.length() + ", content: " + inputJson);
                    }
                    // The whole JSON body is held in memory as a string, unlike the other path,
                    // which streams.
                    requestBody = RequestBody.create(MediaType.parse(mContentType), inputJson);
                } else {
                    // 非json类型，可以是任何类型，这里使用 RequestBody，将回调输入流写入请求体
                    requestBody = new RequestBody() {
                        // The body is streamed while OkHttp writes the request, so it is never
                        // held in memory in full; no content length is declared, so its length is
                        // reported as unknown.
                        @Override
                        public void writeTo(BufferedSink sink) {
                            InputStream inputStream = null;
                            // A local copy keeps a concurrent end(), which sets mCallback to null,
                            // from causing a null dereference between the check and the call.
                            IAsyncCallback currentCallback = mCallback;
                            if (currentCallback != null) {
                                inputStream = currentCallback.getInputStream();
                            }
                            if (inputStream != null) {
                                try {
                                    byte[] data = new byte[mBufferSize];
                                    int len;
                                    // Rewinds so that each write starts at the beginning of the
                                    // stream; an error during the copy is only logged, and the
                                    // request may go out with a partial body.
                                    inputStream.reset();
                                    while ((len = inputStream.read(data)) != -1) {
                                        sink.write(data, 0, len);
                                    }
                                    sink.flush();
                                    sink.close();
                                } catch (Throwable e) {
                                    Log.e(mTag, "begin, callback write to request, Throwable: " + e.toString());
                                }

                                try {
                                    // Closed in its own try block, so a failure while writing
                                    // still lets the stream be closed.
                                    inputStream.close();
                                } catch (Throwable e) {
                                    if (mLoggable) {
                                        Log.e(mTag, "begin, callback input close, Throwable: " + e.toString());
                                    }
                                }
                            }
                        }

                        @Override
                        public MediaType contentType() {
                            if (mLoggable) {
                                Log.d(mTag, "begin, callback contentType: " + mContentType);
                            }
                            // The media type is parsed from mContentType again each time OkHttp
                            // asks for it, rather than cached.
                            return MediaType.parse(mContentType);
                        }
                    };
                }
            }
            // Any validation error from OkHttp here, such as an invalid method and body pair,
            // falls into the outer catch as code -4.
            builder.method(mMethod, requestBody);                       //设置请求类型

            Request request = builder.build();
            // The call is created from whatever client is current, which after a retry is the
            // rebuilt HTTP/1.1 client.
            mCall = mClient.newCall(request);                           //创建 一个具体的调用对象，封装请求任务（请求 Request + 客户端 OkHttpClient）
            if (mLoggable) {
                Log.d(mTag, "begin, call: " + mCall.toString());
            }
            
            // 启动异步请求，并注册回调
            mCall.enqueue(new Callback() {
                /**
                 * 请求响应
                 * 
                 * @param call : 当前Http请求实例
                 * @param response : 服务端响应内容
                 */
                @Override
                public void onResponse(Call call, Response response) {
                    if (mLoggable) {
                        Log.d(mTag, "begin, onResponse, call: " + call.toString() + ", response: " + response.toString());
                    }
                    
                    String message;
                    // Any HTTP status, including 4xx and 5xx, arrives here as a success; only
                    // transport failures go to onFailure.
                    int code = response.code();
                    message = response.message();
                    if (message == null) {
                        message = "";
                    }

                    if (mLoggable) {
                        Log.d(mTag, "begin, code: " + code + ", message: " + message);
                    }

                    final IWebResponse callbackResponse = new HttpWebResponse(mTag, mUrl);
                    callbackResponse.setCode(code);
                    callbackResponse.setMessage(message);
                    // response.header(name) returns the last value of a repeated header, so
                    // multi-valued headers keep only their final value.
                    Map<String, String> headers = new HashMap<>();
                    for (String name : response.headers().names()) {
                        headers.put(name, response.header(name));
                    }
                    callbackResponse.setHeaders(headers);

                    // Read into a local, because end() or another thread may set mCallback to
                    // null.
                    IAsyncCallback currentCallback = mCallback;
                    if (currentCallback != null) {
                        InputStream inputStream = null;
                        OutputStream outputStream = null;
                        try {
                            // The body is copied in chunks of mBufferSize bytes, so large
                            // responses are not held fully in memory.
                            inputStream = response.body().byteStream();

                            if (inputStream != null) {
                                // The status code is passed so the callback can pick a destination
                                // by status; returning null skips the copy, but the body stream is
                                // still closed in finally.
                                outputStream = currentCallback.getOutputStream(code);

                                if (outputStream != null) {
                                    byte[] data = new byte[mBufferSize];
                                    int len;
                                    while ((len = inputStream.read(data)) != -1) {
                                        outputStream.write(data, 0, len);
                                    }
                                    outputStream.flush();
                                    if (mLoggable) {
                                        Log.d(mTag, "begin, code: " + code + ", message: " + message + ", outputStream: " + outputStream.toString());
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            Log.e(mTag, "begin, read from request, Throwable: " + e.toString());
                            // A copy failure overwrites the real HTTP status with -5, so a
                            // callback cannot tell a broken body read from a transport failure by
                            // the code alone.
                            callbackResponse.setCode(-5);
                            callbackResponse.setMessage("onFailure, " + e.toString());
                        } finally {
                            // The output stream is closed before the input stream, and each close
                            // failure is only logged.
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (Throwable e) {
                                    if (mLoggable) {
                                        Log.e(mTag, "begin, callback output close, Throwable: " + e.toString());
                                    }
                                }
                            }

                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (Throwable e) {
                                    if (mLoggable) {
                                        Log.e(mTag, "begin, request input close, Throwable: " + e.toString());
                                    }
                                }
                            }
                        }

                        // Runs after the streams are closed, so the callback sees a fully written
                        // output.
                        currentCallback.onResult(callbackResponse);     //请求回调
                    } else {
                        // With no callback the body is never read, so the response is closed here
                        // to release its connection.
                        response.close();
                    }

                    // Clears mCall and the retry flag, so the same instance can take the next
                    // begin().
                    end();                                              //结束请求
                }

                /**
                 * 请求失败
                 * 
                 * @param call : 当前Http请求实例
                 * @param ioException : 异常对象
                 */
                @Override
                public void onFailure(Call call, IOException ioException) {
                    if (mLoggable) {
                        Log.w(mTag, "begin, onFailure, call: " + call.toString() + ", exception: " + ioException.toString());
                    }
                    // Code -5 marks every transport failure, including a cancel(), which OkHttp
                    // reports here as an IOException.
                    final IWebResponse callbackResponse = new HttpWebResponse(mTag, mUrl);
                    callbackResponse.setCode(-5);

                    // Handshake failures get device TLS details appended to the message from
                    // SSLDiagnosticUtils.
                    if (ioException instanceof SSLHandshakeException) {
                        String deviceInfo = SSLDiagnosticUtils.collectDeviceSSLInfo();

                        Log.e(mTag, "begin, onFailure, exception: " + ioException.toString());
                        callbackResponse.setMessage("onFailure, SSLHandshakeException:" + ioException.toString() + ", info:" + deviceInfo);
                    } else if (ioException instanceof StreamResetException) {
                        // 捕获 HTTP/2 流重置错误，尝试降级重试
                        StreamResetException streamResetException = (StreamResetException) ioException;
                        
                        // Logged unconditionally, without checking mLoggable, since the error code
                        // is what a later diagnosis needs.
                        Log.e(mTag, "begin, onFailure, exception:" + streamResetException.toString() + ", errorCode:" + streamResetException.errorCode);
                        
                        // 未重试过时，尝试降级重试
                        if (!mHasRetried) {
                            // 降级时不修改 mMethod 和 mUseCaches，保留原始配置
                            // 标记需要降级SSL配置，由 reconfigureBuilder() 方法统一应用
                            mNeedDowngrade = true;
                            
                            mHasRetried = true;
                            if (mLoggable) {
                                Log.d(mTag, "begin, onFailure, StreamResetException detected, retry with downgrade config");
                            }
                            
                            // 根据 mNeedDowngrade 标志重新配置Builder（统一应用降级配置）
                            reconfigureBuilder();
                            
                            // 重新发起请求（不结束当前请求，保持回调）
                            // 注意：保留 mCallback，不调用 end()，只清理 mCall
                            IAsyncCallback savedCallback = mCallback;
                            // begin() returns early while mCall is set, so clearing it is what
                            // lets the retry start. mCallback is kept, so the eventual result
                            // still reaches the same caller.
                            if (mCall != null) {
                                mCall = null;  // 只清理 Call，不清理 Callback
                            }
                            
                            // 使用保存的回调重新发起请求
                            begin(savedCallback);
                            // Returning here skips both onResult and end(), so the caller receives
                            // exactly one result: the one from the retried call.
                            return;
                        }
                        
                        // 已经重试过仍然失败，返回错误响应
                        callbackResponse.setMessage("onFailure, HTTP/2 StreamResetException: errorCode: " + streamResetException.errorCode + ", " + streamResetException.toString() + " (retry failed)");
                    } else {
                        // Any other IOException, such as a timeout or a cancelled call, is
                        // reported with its text and code -5.
                        callbackResponse.setMessage("onFailure, " + ioException.toString());
                    }
                    // A retry that fails again arrives here with the "(retry failed)" message,
                    // because mHasRetried is still true.
                    IAsyncCallback currentCallback = mCallback;
                    if (currentCallback != null) {
                        currentCallback.onResult(callbackResponse);     //请求回调
                    }

                    // end() also resets mHasRetried, so the next request can again be retried
                    // once.
                    end();                                              //结束请求
                }
            });
        } catch (Throwable e) {
            // Code -4 covers exceptions thrown while building or enqueuing the request, such as a
            // malformed URL.
            Log.e(mTag, "begin, Throwable: " + e.toString());
            if (callback != null) {
                final IWebResponse callbackResponse = new HttpWebResponse(mTag, "Throwable: " + e.toString());
                callbackResponse.setCode(-4);
                callbackResponse.setMessage("Throwable: " + e.toString());
                callback.onResult(callbackResponse);
            }
        }
    }

    /**
     * Http请求结束，无论成功或失败，都需要调用这个方法，否则mCall一直不为空，后续请求不会被发起
     */
    @Override
    public void end() {
        if (mLoggable) {
            Log.d(mTag, "end");
        }
        // After this, any handler still running sees a null callback and skips onResult.
        mCallback = null;
        // end() is also called from inside the response handlers, where the call has already
        // finished.
        if (mCall != null && !mCall.isCanceled()) {
            mCall.cancel();
        }
        mCall = null;
        // 重置重试标志（虽然本次请求已结束，但为下次请求做准备）
        mHasRetried = false;
    }

    /**
     * 取消Http请求
     */
    @Override
    public void cancel() {
        if (mLoggable) {
            Log.d(mTag, "cancel...");
        }
        // Cancelling an enqueued call makes OkHttp deliver onFailure, which reports code -5 and
        // then runs end(); mCall stays set until then.
        if (mCall != null) {
            mCall.cancel();
        }
    }
}
