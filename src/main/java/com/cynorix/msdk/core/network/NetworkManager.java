/*
 * Posts signed JSON to MSDK servers through one shared OkHttp client and turns the reply into
 * Callback calls. requestPost serialises the params and adds the app name, did, a random request
 * id and an HMAC signature as headers, then enqueues the call. OkHttp runs both the request and
 * the callback on its own threads. Only a 2xx reply whose body is a JSON object reaches onSuccess;
 * everything else goes to onFailed. Headers read the fields at call time, so init and setDid only
 * affect requests made after them.
 */
package com.cynorix.msdk.core.network;

import android.text.TextUtils;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.util.BaseUtil;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * MSDK 服务器请求：JSON POST 到 domain + path，按 app_name 和密钥签名
 */
public class NetworkManager {
    private static final String TAG = "[MSDK]NetworkManager";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private static final NetworkManager INSTANCE = new NetworkManager();

    // initIPDomain 预先解析的域名 -> IP
    private final Map<String, List<InetAddress>> ipCache = new ConcurrentHashMap<>();
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .dns(hostname -> {
                List<InetAddress> cached = ipCache.get(hostname);
                return cached != null ? cached : Dns.SYSTEM.lookup(hostname);
            })
            .build();

    /**
     * These start empty, so requests made before init carry empty headers and an empty signature.
     */
    private String appName = "";
    private String msdkKey = "";
    private String paymentKey = "";
    private String did = "";

    public static NetworkManager getInstance() {
        return INSTANCE;
    }

    public void init(String appName, String msdkKey) {
        this.appName = appName;
        this.msdkKey = msdkKey;
    }

    public void init(String appName, String msdkKey, String paymentKey) {
        init(appName, msdkKey);
        this.paymentKey = paymentKey;
    }

    public void setDid(String did) {
        this.did = did;
    }

    /**
     * 后台预先解析配置的 domain，之后的请求直接使用解析到的 IP
     */
    public void initIPDomain() {
        String domain = (String) AppConfigManager.getAppConfig("domain");
        // A domain that is empty or doesn't parse gives no host, and then nothing is pre-resolved.
        final String host = TextUtils.isEmpty(domain) ? null : host(domain);
        if (TextUtils.isEmpty(host)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Every address is kept, so OkHttp can try each one in turn.
                    ipCache.put(host, Arrays.asList(InetAddress.getAllByName(host)));
                } catch (Exception e) {
                    BaseUtil.MSDKLogE(TAG, "initIPDomain " + host + ": " + e.toString());
                }
            }
        }).start();
    }

    private static String url(String domain, String path) {
        return (domain.contains("://") ? domain : "https://" + domain).replaceAll("/+$", "") + path;
    }

    private static String host(String domain) {
        try {
            return URI.create(url(domain, "/")).getHost();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 异步 POST：params 为 JSON 请求体，isPayment 时以支付密钥签名，否则以 msdk_key 签名
     */
    public void requestPost(Map<String, Object> params, String domain, String path, boolean isPayment, final Callback callback) {
        // A new id for every call; it is sent as a header and passed to every callback, so log
        // lines can be matched to the request.
        final String reqid = UUID.randomUUID().toString();
        final String requestBody = new JSONObject(params).toString();
        // An empty domain fails right away on the caller's thread, before anything is sent.
        if (TextUtils.isEmpty(domain)) {
            callback.onFailed(0, "domain is empty", reqid, requestBody);
            return;
        }
        Request request;
        try {
            request = new Request.Builder()
                    .url(url(domain, path))
                    .header("X-MSDK-App", appName)
                    .header("X-MSDK-Did", did)
                    .header("X-MSDK-Reqid", reqid)
                    .header("X-MSDK-Sign", sign(requestBody, isPayment ? paymentKey : msdkKey))
                    .post(RequestBody.create(requestBody, JSON))
                    .build();
        } catch (Exception e) {
            // A URL that OkHttp rejects, or a signing error, is reported the same way, also on the
            // caller's thread.
            callback.onFailed(0, e.toString(), reqid, requestBody);
            return;
        }
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailed(0, e.toString(), reqid, requestBody);
            }

            @Override
            public void onResponse(Call call, Response response) {
                JSONObject answer = null;
                String error = null;
                try (Response r = response) {
                    if (r.isSuccessful()) {
                        answer = new JSONObject(r.body().string());
                    } else {
                        error = r.code() + " " + r.message();
                    }
                } catch (Exception e) {
                    error = e.toString();
                }
                if (answer == null) {
                    callback.onFailed(response.code(), error, reqid, requestBody);
                    return;
                }
                Object data = answer.opt("data");
                // A missing code becomes -1, so it never equals the 0 that callers treat as
                // success. A missing data field becomes "", and any other data (object, array,
                // number) is passed on as its JSON text.
                callback.onSuccess(answer.optInt("code", -1), answer.optString("message"),
                        data == null ? "" : data.toString(), reqid, answer.optInt("ver"), requestBody);
            }
        });
    }

    // HMAC-SHA256(body, key)，十六进制
    private static String sign(String body, String key) throws Exception {
        // With no key, the signature header is empty rather than the request failing.
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(body.getBytes(StandardCharsets.UTF_8))) {
            // Each byte becomes two lowercase hex digits, so the 32-byte HMAC gives 64 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
