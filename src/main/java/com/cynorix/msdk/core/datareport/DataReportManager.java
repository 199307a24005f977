/*
 * Buffers events in memory and posts them in batches to the configured domain plus PATH.
 * trackEvent wraps each event with its params, a timestamp and a user-info snapshot, then appends
 * it to records. flushRecords takes the whole buffer under the list lock and posts it as one
 * "events" array. A failed batch, or one whose reply code isn't 0, goes back to the front of the
 * buffer, ahead of events tracked meanwhile.
 */
package com.cynorix.msdk.core.datareport;

import com.cynorix.msdk.MSDKUserInfoManager;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.network.Callback;
import com.cynorix.msdk.core.network.NetworkManager;
import com.cynorix.msdk.core.util.BaseUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 事件上报：事件先压入缓存，每 report_interval 秒或 flushRecords 时发往数据服务器 domain + /data/v1/report
 */
public class DataReportManager {
    private static final String TAG = "[MSDK]DataReportManager";
    private static final String PATH = "/data/v1/report";
    private static final DataReportManager INSTANCE = new DataReportManager();

    private final List<JSONObject> records = new ArrayList<>();
    private volatile boolean preEventsEnable = true;
    /**
     * Stays null until init schedules the flush; once set, it also stops init from starting a
     * second timer.
     */
    private ScheduledExecutorService timer;

    public static DataReportManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init() {
        Object interval = AppConfigManager.getAppConfig("report_interval");
        // Nothing is scheduled unless report_interval is a positive integer; then events only
        // leave through explicit flushRecords calls.
        if (timer != null || !(interval instanceof Integer) || (int) interval <= 0) {
            return;
        }
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "MSDK-DataReport");
            thread.setDaemon(true);
            return thread;
        });
        // The first flush comes after one interval: report_interval 30 sends at 30 s, 60 s and so
        // on, on the daemon thread.
        timer.scheduleAtFixedRate(this::flushRecords, (int) interval, (int) interval, TimeUnit.SECONDS);
    }

    // 预置事件 (SDK 自己的 __xxx__ 事件) 开关
    public void setPreEventsEnable(boolean isEnable) {
        preEventsEnable = isEnable;
    }

    public void trackEvent(String eventName, String eventParams) {
        // With preset events off, names starting with "__" are dropped before buffering; other
        // names still go through.
        if (!preEventsEnable && eventName.startsWith("__")) {
            return;
        }
        try {
            JSONObject record = new JSONObject();
            record.put("event", eventName);
            try {
                // Params that parse as a JSON object are nested as an object; any other string is
                // stored as a plain string value.
                record.put("params", new JSONObject(eventParams));
            } catch (Exception e) {
                record.put("params", eventParams);
            }
            record.put("time", System.currentTimeMillis());
            record.put("user", MSDKUserInfoManager.getInstance().getUserInfo());
            synchronized (records) {
                records.add(record);
            }
        } catch (Exception e) {
            BaseUtil.MSDKLogE(TAG, "trackEvent " + eventName + ": " + e.toString());
        }
    }

    public void flushRecords() {
        final List<JSONObject> batch;
        synchronized (records) {
            if (records.isEmpty()) {
                return;
            }
            // The buffer is copied and cleared inside the lock, so events tracked during the
            // request wait for the next batch.
            batch = new ArrayList<>(records);
            records.clear();
        }
        Map<String, Object> params = new HashMap<>();
        params.put("events", new JSONArray(batch));
        NetworkManager.getInstance().requestPost(params, (String) AppConfigManager.getAppConfig("domain"), PATH, false, new Callback() {
            @Override
            public void onSuccess(int retcode, String message, String result, String reqid, int ver, String requestBody) {
                if (retcode != 0) {
                    // A non-zero code goes down the failure path, so the batch is re-queued just
                    // like after a transport error.
                    onFailed(200, "retcode " + retcode + " " + message, reqid, requestBody);
                }
            }

            @Override
            public void onFailed(int http_status, String error, String reqid, String requestBody) {
                // 发送失败的事件放回缓存，下次再发
                BaseUtil.MSDKLogE(TAG, "flushRecords failed: " + error + " reqId:" + reqid);
                synchronized (records) {
                    records.addAll(0, batch);
                }
            }
        });
    }
}
