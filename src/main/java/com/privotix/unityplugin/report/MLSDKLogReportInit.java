/*
 * Starts a native log-reporting library behind the common report hook and routes report calls to
 * it. start reads a pipe-separated switch from player prefs and counts down its run budget. It
 * then installs a wrapper reporter and, on a background thread, copies and loads the library,
 * configures environment, addresses, cached overrides and user info, and calls init. While
 * sStarting is true, wrapper reports are buffered per table in queueItems under sQLock. When
 * start-up ends, flushQueue either sends them through report (init succeeded) or discards them.
 * mCanUse, sEnable and sStarting are static flags shared between the start thread and callers'
 * threads.
 */
package com.privotix.unityplugin.report;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.privotix.unityplugin.AppInfo;
import com.privotix.unityplugin.DynamicSOLoader;
import com.privotix.unityplugin.NativeLogin;
import com.privotix.unityplugin.SDKCommonReport;
import com.privotix.unityplugin.UnityPlayerPrefs;
import com.privotix.unityplugin.logreport.MLSDKLogReport;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class MLSDKLogReportInit {
    private static final String TAG = "MLSDKLogReportInit";

    private static int sEnvironment = 1;    // 环境 1:开发； 2:测试； 3:正式
    /**
     * Set only once the switch is on, so start runs its start-up at most once; a start that finds
     * the switch off leaves it false, and a later start re-reads the switch.
     */
    private static boolean mIsStarted = false;
    /**
     * Holds the result of the native init; it stays false until the background thread finishes and
     * on every failure path, which makes queued items get dropped instead of sent.
     */
    private static boolean mCanUse = false;
    private static ReentrantLock sQLock = new ReentrantLock();
    /**
     * Created lazily by queueReport and reset to null by flushQueue; each table keeps its items in
     * arrival order.
     */
    private static Map<String, List<String>> queueItems = null;  // 初始化完成前的上报缓存
    private static int sAppId = 0;

    /**
     * Stays -1 unless the seventh switch field parses; it is passed to both the native logcat and
     * log-file setters.
     */
    private static int sLogcatLevel = -1;

    /**
     * Installed as the common report hook by start: while start-up runs it buffers items, and
     * afterwards it forwards only when the switch is on and init succeeded, otherwise the item is
     * silently dropped.
     */
    private static class MLSDKLogReportWrapper implements ILogReporter {
        @Override
        public void report(String table, String content) {
            // 启动中
            if (sStarting) {
                queueReport(table, content);
                return;
            }
            // 没有开启
            if (!sEnable) {
                return;
            }
            // 不可用
            if (!canUse()) {
                return;
            }


            MLSDKLogReportInit.report(table, content);
        }

        /**
         * Returns the fifth switch flag only after a successful start-up; during start-up, when
         * disabled or when init failed it returns false.
         */
        @Override
        public boolean isBreakOldReport() {
           // 启动中
            if (sStarting) {
                return false;
            }
            // 没有开启
            if (!sEnable) {
                return false;
            }
            // 不可用
            if (!canUse()) {
                return false;
            }

            return sIsBreakOldReport;
        }
    }

    private static boolean sIsLoggable = false;

    private static boolean sIsLogFileEnabled = false;

    private static boolean sIsUseDataFileCache = false;

    private static boolean sIsBreakOldReport = false;

    /**
     * Example: the stored value 3|1|0|1|0||2 turns the switch on, writes back 2|1|0|1|0||2,
     * enables logcat, disables the log file, enables the data-file cache, leaves break-old-report
     * off and sets level 2. Missing trailing fields leave their flags at earlier values.
     */
    private static void checkSwitch(Activity activity) {
        // 配置以 | 分隔，依次是：1，剩余次数（大于0表示开启）；2，logcat 是否开启；3，logfile（是否开启日志文件）
        // 4，DataFile缓存；5，破坏旧上报内容；6，保留；7，logcat的日志级别
        try {
            String conf = UnityPlayerPrefs.getString(activity, "Key_SwitchSDKReport_j", "-1");
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "checkSwitch, conf:" + conf);
            }

            // -1 is also the default for an absent key, so a missing switch means disabled and
            // nothing is written back.
            if ("-1".equals(conf)) {
                sEnable = false;
                return;
            }

            // A non-numeric first field throws into the outer catch, leaving sEnable at its
            // earlier value (false on the first call).
            String[] arr = conf.split("\\|");
            String strTimes = arr[0];
            int times = Integer.parseInt(strTimes);
            sEnable = times > 0; // 列表中first大于0表示开关开启
            // A count of zero or less removes the stored key, so the switch stays off on later
            // launches too.
            if (!sEnable) {
                setNextConf(activity, null);
                return;
            }

            String confNext = null;
            // Each enabled start consumes one run and keeps the rest of the string unchanged; when
            // the count reaches zero the key is removed, so a stored count of 1 enables only this
            // start.
            times--;
            if (times > 0) {
                confNext = times + conf.substring(strTimes.length());
            }
            setNextConf(activity, confNext);

            if (arr.length > 1) { // 第2个控制是否可以打印log
                sIsLoggable = "1".equals(arr[1]);
            }

            if (arr.length > 2) { // 第3个控制是否开启保存日志到文件
                sIsLogFileEnabled = "1".equals(arr[2]);
            }


            if (arr.length > 3) { // 第4个控制是否开启DataFile缓存
                sIsUseDataFileCache = "1".equals(arr[3]);
            }

            // 第5个控制是否破坏旧上报内容
            if (arr.length > 4) {
                sIsBreakOldReport = "1".equals(arr[4]);
            }
            if (arr.length > 6) { // 第7个控制logcat日志等级
                String logcatLevel = arr[6];
                try {
                    // A non-numeric level leaves sLogcatLevel at its previous value (-1
                    // initially).
                    sLogcatLevel = Integer.parseInt(logcatLevel);
                } catch (Throwable t) {
                    if (AppInfo.isDebugMode()) {
                        Log.e(TAG, "checkSwitch, LogcatLevelChache, Exception:" + t.toString());
                    }
                }
                
            }
        } catch (Throwable t) {
            if (AppInfo.isDebugMode()) {
                Log.e(TAG, "checkSwitch, Exception:" + t.toString());
            }
        }
    }

    /**
     * Null or empty removes the switch key, any other value replaces it; failures are only logged.
     */
    private static void setNextConf(Activity activity, String conf) {
        try {
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "setNextConf, conf:" + conf);
            }
            if (TextUtils.isEmpty(conf)) {
                UnityPlayerPrefs.remove(activity, "Key_SwitchSDKReport_j");
                return;
            }
            UnityPlayerPrefs.setString(activity, "Key_SwitchSDKReport_j", conf);
        } catch (Throwable t) {
            if (AppInfo.isDebugMode()) {
                Log.e(TAG, "setNextConf, Exception:" + t.toString());
            }
        }
    }

    /**
     * Read by the wrapper on other threads, hence volatile; written only by checkSwitch.
     */
    public static volatile boolean sEnable = false;
    /**
     * Starts true so reports arriving before start-up finishes are buffered; each exit of the
     * background thread, success or failure, clears it.
     */
    public static volatile boolean sStarting = true;
    public static void start(final Activity activity) {
        if (mIsStarted) {
            return;
        }
        checkSwitch(activity);
        // When disabled, anything already queued is discarded and no wrapper is installed.
        if (!sEnable) {
            flushQueue(true);
            return;
        }
        mIsStarted = true;
        // The wrapper is installed before the thread starts, so reports arriving while the library
        // loads are queued rather than lost.
        SDKCommonReport.setLogReporter(new MLSDKLogReportWrapper());
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each load failure ends start-up without init, so mCanUse stays false and
                        // the queue is dropped.
                        if (!DynamicSOLoader.getInstance().copyOrMoveDynamicLibrary("libmlsdk_logreport", true)) {
                            if (AppInfo.isDebugMode()) {
                                Log.w(TAG, "start, copy: libmlsdk_logreport, failed");
                            }
                            sStarting = false;
                            flushQueue(true);
                            return;
                        }
                        if (AppInfo.isDebugMode()) {
                            Log.d(TAG, "start, copy: libmlsdk_logreport, succeeded");
                        } 
                        if (!DynamicSOLoader.getInstance().loadDynamicLibrary("libmlsdk_logreport")) {
                            if (AppInfo.isDebugMode()) {
                                Log.w(TAG, "start, load: libmlsdk_logreport, failed");
                            }
                            sStarting = false;
                            flushQueue(true);
                            return;
                        }
                        if (AppInfo.isDebugMode()) {
                            Log.d(TAG, "start, load: libmlsdk_logreport, succeeded");
                        }

                        try {
                            // If this two-argument call throws, the no-argument setSOLoaded is
                            // invoked reflectively; a failure there is only logged and start-up
                            // continues.
                            MLSDKLogReport.setSOLoaded(activity, AppInfo.isDebugMode() && sIsLoggable);
                        } catch (Throwable t) {
                           // 兼容无参数的旧接口
                           try {
                                Class<?> c = Class.forName("com.privotix.unityplugin.logreport.MLSDKLogReport");
                                Method m = c.getDeclaredMethod("setSOLoaded");
                                m.setAccessible(true);
                                m.invoke(null);
                            } catch (Throwable t2) {
                                if (AppInfo.isDebugMode()) {
                                    Log.e(TAG, "start, MLSDKLogReport.setSOLoaded, Throwable: " + t2.toString());
                                }
                            }
                        }

                        // Logcat output needs both debug mode and the second switch field, while
                        // the log file follows the third field alone.
                        MLSDKLogReport.setLogcatEnabled(AppInfo.isDebugMode() && sIsLoggable, sLogcatLevel);
                        MLSDKLogReport.setLogcatFileEnabled(sIsLogFileEnabled, sLogcatLevel);
                        List<String> domainPortPairs = new ArrayList<>();
                        List<String> ipPortPairs = new ArrayList<>();
                        String appKey = null;
                        // Debug builds whose package environment is not "1" use test settings (2),
                        // debug builds with "1" use development (1), and all other builds use
                        // release (3); each picks its own app id, key and default addresses.
                        if (AppInfo.isDebugMode()) {
                            if (!"1".equals(AppInfo.getPkgEnv())) { // 测试
                                sEnvironment = 2;
                                domainPortPairs.add("loggate-test.example:6403");
                                ipPortPairs.add("203.0.113.10:6403");

                                // 测试环境
                                appKey = "YOUR_TEST_APP_KEY";
                                sAppId = 1004;
                            } else { // 开发
                                sEnvironment = 1;
                                ipPortPairs.add("192.168.40.116:30003");
                                ipPortPairs.add("192.168.40.246:13048");

                                // 开发环境
                                appKey = "YOUR_DEV_APP_KEY";
                                sAppId = 52;
                            }
                        } else {
                            sEnvironment = 3;
                            domainPortPairs.add("loggate.example:6663");
                            ipPortPairs.add("203.0.113.20:6663");
                            ipPortPairs.add("203.0.113.21:6663");

                            appKey = "YOUR_RELEASE_APP_KEY";
                            sAppId = 10000;
                        }

                        // 持久化的目录
                        MLSDKLogReport.setPersistentDir(sAppId, activity.getExternalFilesDir("").getAbsolutePath());
                        // The defaults are registered here; the lists passed to init below may be
                        // replaced by cached ones.
                        MLSDKLogReport.setEnvironment(sAppId, sEnvironment, domainPortPairs, ipPortPairs);
                        
                        // 取缓存的地址配置
                        String cacheKeyPrefix = "CacheKey_DomainPortPairs";
                        String cacheKey = cacheKeyPrefix + "_" + sAppId;
                        List<String> cacheDomainPairs = null;
                        if (UnityPlayerPrefs.contains(activity, cacheKey)) {
                            String cacheDomainPortPairs = UnityPlayerPrefs.getString(activity, cacheKey);
                            if (AppInfo.isDebugMode()) {
                                Log.d(TAG, "start, cacheDomainPortPairs:" + cacheDomainPortPairs);
                            }
                            if (!TextUtils.isEmpty(cacheDomainPortPairs)) {
                                cacheDomainPairs = new ArrayList<>();
                                Collections.addAll(cacheDomainPairs, cacheDomainPortPairs.split(","));
                            }
                        }

                        cacheKeyPrefix = "CacheKey_IPPortPairs";
                        cacheKey = cacheKeyPrefix + "_" + sAppId;
                        List<String> cacheIpPairs = null;
                        if (UnityPlayerPrefs.contains(activity, cacheKey)) {
                            String cacheIPPortPairs = UnityPlayerPrefs.getString(activity, cacheKey);
                            if (AppInfo.isDebugMode()) {
                                Log.d(TAG, "start, cacheIPPortPairs:" + cacheIPPortPairs);
                            }
                            if (!TextUtils.isEmpty(cacheIPPortPairs)) {
                                cacheIpPairs = new ArrayList<>();
                                Collections.addAll(cacheIpPairs, cacheIPPortPairs.split(","));
                            }
                        }

                        // 有缓存则以缓存为准，无缓存则以配置的地址为准。
                        if (cacheDomainPairs == null) {
                            cacheDomainPairs = new ArrayList<>(domainPortPairs);
                        }
                        if (cacheIpPairs == null) {
                            cacheIpPairs = new ArrayList<>(ipPortPairs);
                        }

                        // 取 SdkParam 并清空，各项传给 changeConfig
                        String currSdkParam = UnityPlayerPrefs.getString(activity, "NewOssCtrolActivity_Client_sSdkParam_j", "");
                        // The stored JSON is removed before parsing, so a malformed value is
                        // discarded and any value is applied at most once.
                        if (!TextUtils.isEmpty(currSdkParam)) {
                            // 读完就移除
                            UnityPlayerPrefs.remove(activity, "NewOssCtrolActivity_Client_sSdkParam_j");

                            try {
                                JSONObject json = new JSONObject(currSdkParam);
                                Map<String, String> keyValue = new HashMap<>();
                                Iterator<String> keys = json.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    // optString turns every value, numbers and nested objects
                                    // included, into a string.
                                    keyValue.put(key, json.optString(key));
                                }
                                MLSDKLogReport.changeConfig(sAppId, keyValue);
                            } catch (Throwable t) {
                                if (AppInfo.isDebugMode()) {
                                    Log.d(TAG, "start, changeConfig, Exception:" + t);
                                }
                            }
                        }

                        // 参数获取
                        int iZoneId = (int)AppInfo.getNativeZoneId();
                        if (iZoneId <= 0) {
                            iZoneId = (int)AppInfo.getCSharpZoneId();
                        }

                        long iAccountId = AppInfo.getNativeAccountId();
                        if (iAccountId <= 0) {
                            iAccountId = AppInfo.getCSharpAccountId();
                        }

                        int iSessionType = 0;

                        // 等待设备ID可用
                        String deviceID = "";
                        // Polls every 20 ms until NativeLogin returns a non-empty device ID; user
                        // info, init and the queue flush all wait for it.
                        while (deviceID == null || deviceID.isEmpty()) {
                            try {
                                Thread.sleep(20);
                            } catch (Throwable t) {
                            }
                            deviceID = NativeLogin.getDeviceID();
                        }

                        MLSDKLogReport.setUserInfo(sAppId, iZoneId, iAccountId, iSessionType, deviceID);

                        // init receives the cached-or-default lists, which may differ from those
                        // given to setEnvironment.
                        mCanUse = MLSDKLogReport.init(sAppId, appKey, deviceID, cacheDomainPairs, cacheIpPairs, sIsUseDataFileCache);

                        // sStarting is cleared before flushing so that later wrapper calls take
                        // the normal path; the flush sends queued items only if init returned
                        // true.
                        sStarting = false;
                        flushQueue(mCanUse ? false : true);
                    } catch (Throwable t) {
                        if (AppInfo.isDebugMode()) {
                            Log.e(TAG, "start, init, Throwable: " + t.toString());
                        }
                        sStarting = false;
                        flushQueue(true);
                    }
                }
            }).start();
        } catch (Throwable t) {
            if (AppInfo.isDebugMode()) {
                Log.e(TAG, "start, Throwable: " + t.toString());
            }
        }
    }

    public static boolean canUse() {
        return mCanUse;
    }

    /**
     * Empty table or content is ignored. Example: table login with content a, line feed, b is sent
     * as table reportserver_login with the line feed replaced by a backslash followed by n.
     */
    public static void report(String table, String content) {
        if (TextUtils.isEmpty(table) || TextUtils.isEmpty(content)) {
            return;
        }

        table = "reportserver_" + table;
        content = content.replace("\r", "\\r").replace("\n", "\\n");
        MLSDKLogReport.send(sAppId, table, content, false);
    }

    /**
     * May be called from any thread; items keep their per-table order, but tables are later
     * flushed in HashMap iteration order.
     */
    public static void queueReport(String table, String content) {
        // 初始化完成前以内存的方式缓存
        try {
            sQLock.lock();
            if (queueItems == null) {
                queueItems = new HashMap<>();
            }

            List<String> items = null;
            if (!queueItems.containsKey(table)) {
                items = new LinkedList<>();
                queueItems.put(table, items);
            } else {
                items = queueItems.get(table);
            }
            items.add(content);
        } catch (Throwable t) {
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "queueReport, Exception:" + t);
            }
        }
        sQLock.unlock();
        // Start-up may have ended, and its flush run, since the caller saw sStarting.
        if (!sStarting) {
            flushQueue(mCanUse ? false : true);
        }
    }

    /**
     * The anonymous Runnable is run directly, so flushing happens synchronously on the calling
     * thread while sQLock is held. With drop true items are discarded, otherwise each goes through
     * report; queueItems is then nulled so the next queueReport starts a fresh map.
     */
    public static void flushQueue(final boolean drop) {
        new Runnable() {
            @Override
            public void run() {
                try {
                    sQLock.lock();
                    if (queueItems != null) {
                        if (AppInfo.isDebugMode()) {
                            Log.d(TAG, "flushQueue, drop:" + drop + " size:" + queueItems.size());
                        }
                        if (!drop) {
                            for(String table : queueItems.keySet()) {
                                List<String> items = queueItems.get(table);
                                for (int i = 0; i < items.size(); i++) {
                                    report(table, items.get(i));
                                }
                            }
                        }
                        queueItems.clear();
                        queueItems = null;
                    }
                } catch (Throwable t) {
                    if (AppInfo.isDebugMode()) {
                        Log.d(TAG, "flushQueue, Exception:" + t);
                    }
                }
                sQLock.unlock();
            }
        }.run();
    }
}
