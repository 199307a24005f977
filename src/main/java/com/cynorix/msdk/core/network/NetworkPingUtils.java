/*
 * Times a plain TCP connect to the configured domain on a new thread and logs either the
 * milliseconds or the error; no HTTP request is sent. Returns at once without starting a thread
 * when no domain is set.
 */
package com.cynorix.msdk.core.network;

import android.net.Uri;
import android.text.TextUtils;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.util.BaseUtil;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 测试到 MSDK 服务器 (配置的 domain) 的连通性与耗时
 */
public class NetworkPingUtils {
    private static final String TAG = "[MSDK]NetworkPingUtils";

    public static void msdkPing() {
        final String domain = (String) AppConfigManager.getAppConfig("domain");
        if (TextUtils.isEmpty(domain)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri uri = Uri.parse(domain.contains("://") ? domain : "https://" + domain);
                // An explicit port wins; otherwise "http" gets 80 and any other or missing scheme
                // gets 443, so "api.example.com" connects to port 443.
                int port = uri.getPort() > 0 ? uri.getPort() : ("http".equals(uri.getScheme()) ? 80 : 443);
                long start = System.currentTimeMillis();
                try (Socket socket = new Socket()) {
                    // The connect gives up after 5000 ms. The time is taken before the address is
                    // built, so it also covers the DNS lookup.
                    socket.connect(new InetSocketAddress(uri.getHost(), port), 5000);
                    BaseUtil.MSDKLogD(TAG, "msdkPing " + uri.getHost() + ":" + port + " " + (System.currentTimeMillis() - start) + "ms");
                } catch (Exception e) {
                    BaseUtil.MSDKLogE(TAG, "msdkPing " + domain + " failed: " + e.toString());
                }
            }
        }).start();
    }
}
