/*
 * Posts a user-info snapshot and the current time in milliseconds to the configured domain plus
 * PATH at a fixed rate, on one daemon thread. startHeartbeat cancels any running schedule before
 * making a new one, so at most one beat schedule is active. Replies are only logged; a failed beat
 * is not retried.
 */
package com.cynorix.msdk.core.heartbeat;

import com.cynorix.msdk.MSDKUserInfoManager;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.network.Callback;
import com.cynorix.msdk.core.network.NetworkManager;
import com.cynorix.msdk.core.util.BaseUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 心跳：每 interval 秒 POST 一次到 domain + /heartbeat/v1/beat
 */
public class HeartbeatManager {
    private static final String TAG = "[MSDK]HeartbeatManager";
    private static final String PATH = "/heartbeat/v1/beat";
    private static final HeartbeatManager INSTANCE = new HeartbeatManager();

    /**
     * A daemon thread does not keep the process alive, and all schedules share it.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "MSDK-Heartbeat");
        thread.setDaemon(true);
        return thread;
    });
    private ScheduledFuture<?> beat;

    public static HeartbeatManager getInstance() {
        return INSTANCE;
    }

    // 重复调用以新的间隔重新开始；间隔 <= 0 时不发心跳
    public synchronized void startHeartbeat(int interval) {
        if (beat != null) {
            // cancel(false) lets a beat that is already running finish rather than interrupting
            // it.
            beat.cancel(false);
            beat = null;
        }
        // Because the old schedule was already cancelled, an interval of 0 or less leaves the
        // heartbeat stopped.
        if (interval <= 0) {
            BaseUtil.MSDKLogE(TAG, "startHeartbeat: no heartbeat_interval");
            return;
        }
        // The first beat comes after one interval: 60 sends at 60 s, 120 s and so on.
        beat = timer.scheduleAtFixedRate(this::beat, interval, interval, TimeUnit.SECONDS);
    }

    private void beat() {
        Map<String, Object> params = new HashMap<>();
        params.put("user", MSDKUserInfoManager.getInstance().getUserInfo());
        params.put("ts", System.currentTimeMillis());
        NetworkManager.getInstance().requestPost(params, (String) AppConfigManager.getAppConfig("domain"), PATH, false, new Callback() {
            @Override
            public void onSuccess(int retcode, String message, String result, String reqid, int ver, String requestBody) {
                BaseUtil.MSDKLogD(TAG, "heartbeat retcode=" + retcode);
            }

            @Override
            public void onFailed(int http_status, String error, String reqid, String requestBody) {
                BaseUtil.MSDKLogE(TAG, "heartbeat failed: " + error + " reqId:" + reqid);
            }
        });
    }
}
