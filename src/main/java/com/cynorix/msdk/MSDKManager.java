/*
 * Singleton entry point that connects the Android side of the SDK, its native "MSDK" library and a
 * Unity host. init runs a fixed sequence of setup steps and then takes one of two paths. It either
 * calls initPart2 directly, or first posts device identifiers through SkyStoneManager on a
 * background thread and continues on the main thread through mHandler once that post succeeds.
 * initPart2 starts delayed background tasks for the config download, the DID lookup and AIHelp,
 * loads the optional push, purchase and AIHelp classes by reflection, reports the module result to
 * Unity and then sets isInited. Push-click intents that arrive before isInited is set are buffered
 * in pushEventDesc and sent at the end of initPart2, while other public calls forward to managers
 * or native methods and only log Throwables.
 */
package com.cynorix.msdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.cynorix.msdk.bean.ModuleInitResult;
import com.cynorix.msdk.core.config.AIHelpConfig;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.datareport.DataReportManager;
import com.cynorix.msdk.core.heartbeat.HeartbeatManager;
import com.cynorix.msdk.core.network.AWSLogCallback;
import com.cynorix.msdk.core.network.Callback;
import com.cynorix.msdk.core.network.NetworkManager;
import com.cynorix.msdk.core.network.NetworkPingUtils;
import com.cynorix.msdk.core.network.SkyStoneManager;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.cynorix.msdk.core.trace.MSDKTrace;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.util.CallbackInfoHelper;
import com.cynorix.msdk.core.xlog.XLogger;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * MSDK入口类
 */
public class MSDKManager {
    private static final String TAG = "[MSDK]MSDKManager_Android";
    /**
     * Unity GameObject and method name that postModuleInitResult targets through UnityBridge.
     */
    private static final String MSDK_UNITY_GB_MANAGER = "MSDKManager";
    private static final String MSDK_UNITY_METHOD_MODULE_INIT = "OnCallbackModuleInit";
    /**
     * Module names sent to Unity in ModuleInitResult; of these, only MSDK_MODULE_DATA_REPORT is
     * posted in this class, from initPart2.
     */
    public static final String MSDK_MODULE_DATA_GPM = "MSDK_MOUDLE_DATA_GPM"; //G点模块
    public static final String MSDK_MODULE_DATA_AIHELP = "MSDK_MOUDLE_DATA_AIHELP"; //AIHELP模块
    public static final String MSDK_MODULE_DATA_REPORT = "MSDK_MOUDLE_DATA_REPORT"; //DataReport模块
    public static final String MSDK_MODULE_ACCOUNT = "MSDK_MOUDLE_ACCOUNT"; //Account模块

    /**
     * Set once the first setUserInfo call gets past its native call, so retryPurchase runs at most
     * once per process unless an earlier step throws.
     */
    private boolean isSetUserInfo = false;
    /**
     * Set only at the end of initPart2; PerformIntent reads it to choose between sending a push
     * click now and buffering it.
     */
    private boolean isInited = false;
    /**
     * Caches the reflectively obtained instances of the optional AIHelp and push classes, so
     * getInstance or the constructor is looked up only while the field is still null.
     */
    private static Object aiHelpManagerObject;
    private static Object pushManagerObject;

    /**
     * Holds one pending push-click JSON between PerformIntent and checkPushClickEvent; a later
     * intent before init overwrites it, and it is set to null once sent.
     */
    private String pushEventDesc = "";

    private static native void nativeInit();

    private static native void nativeTracKEvent(String event, String params);

    private static native void nativeTrackAttributionEvent(String event, String params);

    private static native String nativeGetDid();

    private static native String nativeGetCallbackInfo();

    private static native void nativeOnApplicationPause(boolean isPaused);

    // 设置用户默认登录信息
    private static native void nativeSetUserDefault(String openID, String channelCode, String area, String accountAge, String ts, String payRMB, String iapChannel);

    // 更新客户端版本号
    private static native void nativeUpdateClientVersion(String clientVersion);

    /**
     * Written by isNeedUsSkyStone and by both SkyStone callbacks: true while the identifier post
     * is still needed or has just failed, false after success or when the feature does not apply.
     */
    public boolean isNeedEncrptUsSkyStone = false;

    /**
     * Returns true only when the feature is enabled in config, both the Android ID and the Google
     * ad ID are non-empty, and ShareDeviceUtils does not already hold valid SkyStone parameters.
     */
    public boolean isNeedUsSkyStone() {
        if (AppConfigManager.isUsSkyStoneEnable() && !TextUtils.isEmpty(ShareDeviceUtils.getInstance().GetAndroidId()) && !TextUtils.isEmpty(ShareDeviceUtils.getInstance().GetGoogleAdId())) {
            // In this already-valid branch the method returns false without touching
            // isNeedEncrptUsSkyStone.
            if (ShareDeviceUtils.getInstance().isValidSkyStoneParam()) {
                Log.d(TAG, "isNeedUsSkyStone skyStone param is ready!");
                return false;
            }
            Log.d(TAG, "isNeedUsSkyStone true");
            this.isNeedEncrptUsSkyStone = true;
            return true;
        }
        this.isNeedEncrptUsSkyStone = false;
        Log.d(TAG, "isNeedUsSkyStone is false");
        return false;
    }

    /**
     * Creates the Handler on the main Looper, so initPart2 and the retry start run as main-thread
     * messages. init calls this before startUSSkyStoneEncrypt, whose callbacks dereference
     * mHandler.
     */
    public void initHandler() {
        this.mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.d(TAG, "initHandler handleMessage!" + msg.what);
                // Message 1 comes from a successful post and continues init; 0 comes from a failed
                // first post and triggers the single retry; 2 comes from a failed retry and is
                // only logged, with nothing further scheduled.
                if (msg.what == 1) {
                    MSDKManager.this.initPart2();
                } else if (msg.what == 0) {
                    MSDKManager.this.retryStartUSSkyStoneEncrypt();
                } else if (msg.what == 2) {
                    Log.d(TAG, "initHandler retryStartUSSkyStoneEncrypt failed!");
                }
            }
        };
    }

    /**
     * Second init phase; its ordering matters because isInited must become true before
     * checkPushClickEvent flushes the buffered intent. Later PerformIntent calls then send
     * immediately instead of buffering.
     */
    public void initPart2() {
        Log.d(TAG, "MSDK>>>>InitPart2>>>>>");
        // updateAppConfig, lazyGetDID and initAIHelp each start their own thread and return at
        // once (after 5 s, 2 s and 3 s delays). initPushManager runs synchronously on the calling
        // thread.
        NetworkPingUtils.msdkPing();
        this.updateAppConfig();
        this.startHeartService();
        this.initPushManager();
        this.lazyGetDID();
        this.initAIHelp();
        this.getInstance().postModuleInitResult(MSDK_MODULE_DATA_REPORT, true);
        BaseUtil.MSDKLogD(TAG, "isInited set to true");
        this.isInited = true;
        this.checkPushClickEvent();
    }

    /**
     * Runs the post on a new thread, with the account info being the Android ID concatenated with
     * the ad ID. Success sends message 1 and failure sends message 0, so a first failure leads to
     * exactly one retry.
     */
    public void startUSSkyStoneEncrypt() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Sky Stone Post Start... ");
                    String skyStoneAccountInfo = ShareDeviceUtils.getInstance().GetAndroidId() + ShareDeviceUtils.getInstance().GetGoogleAdId();
                    SkyStoneManager.getInstance().skyStonePost(String.valueOf(AppConfigManager.getAppConfig("app_id")), skyStoneAccountInfo, ShareDeviceUtils.getInstance().GetAndroidId(), ShareDeviceUtils.getInstance().GetGoogleAdId(), new AWSLogCallback() {
                        public void onSuccess() {
                            BaseUtil.MSDKLogD(TAG, "Sky Stone Success");
                            MSDKManager.this.isNeedEncrptUsSkyStone = false;
                            MSDKManager.this.mHandler.sendEmptyMessage(1);
                        }

                        public void onFailed() {
                            BaseUtil.MSDKLogD(TAG, "Sky Stone Failed");
                            MSDKManager.this.isNeedEncrptUsSkyStone = true;
                            MSDKManager.this.mHandler.sendEmptyMessage(0);
                        }
                    }, false);
                } catch (Exception e) {
                    Log.d(TAG, "Sky Stone Post Error:" + e);
                }
            }
        }).start();
    }

    /**
     * Same request as startUSSkyStoneEncrypt, but failure sends message 2 instead of 0, so the
     * retry is never repeated and initPart2 is reached on this path only through onSuccess.
     */
    public void retryStartUSSkyStoneEncrypt() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Sky Stone Post Start... ");
                    String skyStoneAccountInfo = ShareDeviceUtils.getInstance().GetAndroidId() + ShareDeviceUtils.getInstance().GetGoogleAdId();
                    SkyStoneManager.getInstance().skyStonePost(String.valueOf(AppConfigManager.getAppConfig("app_id")), skyStoneAccountInfo, ShareDeviceUtils.getInstance().GetAndroidId(), ShareDeviceUtils.getInstance().GetGoogleAdId(), new AWSLogCallback() {
                        public void onSuccess() {
                            BaseUtil.MSDKLogD(TAG, "Sky Stone Success");
                            MSDKManager.this.isNeedEncrptUsSkyStone = false;
                            MSDKManager.this.mHandler.sendEmptyMessage(1);
                        }
                        public void onFailed() {
                            BaseUtil.MSDKLogD(TAG, "Sky Stone Failed");
                            MSDKManager.this.isNeedEncrptUsSkyStone = true;
                            MSDKManager.this.mHandler.sendEmptyMessage(2);
                        }
                    }, true);
                } catch (Exception e) {
                    Log.d(TAG, "Sky Stone Post Error:" + e);
                }
            }
        }).start();
    }

    /**
     * The JVM initializes this holder class once, on the first getInstance call, so the
     * constructor and its native library load run lazily and only once.
     */
    private static class MSDKManagerHolder{
        private static MSDKManager INSTANCE = new MSDKManager();
    }

    private MSDKManager(){
        // If loading the library fails the error is only logged. Later native calls then throw
        // UnsatisfiedLinkError, which each wrapper's Throwable catch turns into a log line or a
        // default value such as "" from getDid.
        try {
            System.loadLibrary("MSDK");
        } catch (Throwable e) {
            BaseUtil.MSDKLogE(TAG, "loadLibrary, MufSDK, Throwable: "+e.toString());
        }
    }

    public static MSDKManager getInstance(){
        return MSDKManagerHolder.INSTANCE;
    }

    private Handler mHandler;

    //初始化之前必须依赖的操作
    public void init(){
        try {
            BaseUtil.MSDKLogD(TAG, "MSDK init");
            MSDKTrace.getInstance().initTraceLog();

            DataReportManager.getInstance().init();
            this.initNetwork();
            nativeInit();

            AppConfigManager.checkMSDKEnvironment();
            this.initXLog();
            // The SkyStone branch defers initPart2 until the post succeeds; otherwise the second
            // phase runs synchronously on the caller's thread.
            if (this.isNeedUsSkyStone()) {
                this.initHandler();
                this.startUSSkyStoneEncrypt();
            } else {
                this.initPart2();
            }
        } catch (Throwable e) {
            BaseUtil.MSDKLogE(TAG, "MSDK init, Throwable " + e.toString());
        }
    }

    //单独初始化，用于Crashlytics等崩溃记录的功能
    public void initForCrashlytics(Activity activity) {
        BaseUtil.setDefaultActivity(activity);

        MSDKTrace.getInstance().initTraceLog();

        AppConfigManager.GetLocalAppConfigForCrashlytics();
    }

    //传递 Activity, Android使用
    public void init(Activity activity){
        //这里存储Activity
        BaseUtil.setDefaultActivity(activity);
        this.init();
    }

    /**
     * Each call makes the native call on a new thread, so two rapid calls (pause, then resume)
     * have no guaranteed order of arrival in native code.
     */
    public void onApplicationPause(final boolean isPause){
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    nativeOnApplicationPause(isPause);
                }
            }).start();
        } catch (Throwable e) {
            BaseUtil.MSDKLogE(TAG, "onApplicationPause, Throwable: "+e.toString());
        }
    }

    //envet存在，且event_params存在，则添加的参数均会进行上传
    public void trackEvent(String eventName, String eventParams) {
        // Only the name is checked; eventParams is passed on unchanged, null included.
        if (TextUtils.isEmpty(eventName)) {
            BaseUtil.MSDKLogE(TAG, "trackEvent eventName is null or empty");
            return;
        }

        try {
            DataReportManager.getInstance().trackEvent(eventName, eventParams);
        } catch (Throwable e) {
            BaseUtil.MSDKLogE(TAG, "MSDKManager trackEvent error, Throwable: "+e.toString());
        }
    }

    public void setPreEventEnable(boolean isEnable){
        DataReportManager.getInstance().setPreEventsEnable(isEnable);
    }

    // 上报已经被压入缓存中的数据，实时更新
    public void flushRecords() {
        try {
            BaseUtil.MSDKLogD(TAG, "DataReport flush Records");
            DataReportManager.getInstance().flushRecords();
        } catch (Throwable e) {
            BaseUtil.MSDKLogE(TAG, "MSDKManager flushRecords error, Throwable: "+e.toString());
        }
    }

    public void trackAttributionEvent(String eventName, String eventParams) {
        if (TextUtils.isEmpty(eventName)) {
            BaseUtil.MSDKLogE(TAG, "trackAttributionEvent eventName is null or empty");
            return;
        }

        try {
            nativeTrackAttributionEvent(eventName, eventParams);
        } catch (Throwable e) {
            BaseUtil.MSDKLogE(TAG, "MSDKManager trackAttributionEvent error, Throwable: "+e.toString());
        }
    }

    /**
     * Returns "" when the native call throws, for example when the library failed to load; callers
     * such as lazyGetDID treat empty as "no DID yet".
     */
    public String getDid() {
        String ret = "";

        try {
            ret = nativeGetDid();
        } catch (Throwable e) {
            BaseUtil.MSDKLogE(TAG, "MSDKManager getDid error, Throwable: "+e.toString());
        }

        return ret;
    }

    public void setUserInfo(HashMap<String, String> userInfo) {
        // A null or empty map returns without touching stored user info or calling retryPurchase.
        if(userInfo==null || userInfo.isEmpty()) {
            return;
        }
        // A missing key becomes "", but a key present with a null value passes null on to both
        // setUserInfo calls.
        String accountId = "";
        if(userInfo.containsKey("accountId")){
            accountId = userInfo.get("accountId");
        }
        String roleId = "";
        if(userInfo.containsKey("roleId")){
            roleId = userInfo.get("roleId");
        }
        String zoneId = "";
        if(userInfo.containsKey("zoneId")){
            zoneId = userInfo.get("zoneId");
        }
        String level = "";
        if(userInfo.containsKey("level")){
            level = userInfo.get("level");
        }
        String userCreateTime = "";
        if(userInfo.containsKey("userCreateTime")){
            userCreateTime = userInfo.get("userCreateTime");
        }
        String currentDiamond = "";
        if(userInfo.containsKey("currentDiamond")){
            currentDiamond = userInfo.get("currentDiamond");
        }
        String gameLanguage = "";
        if(userInfo.containsKey("gameLanguage")){
            gameLanguage = userInfo.get("gameLanguage");
        }

        try {
            MSDKUserInfoManager.getInstance().setUserInfo(accountId, roleId, zoneId, level, userCreateTime, currentDiamond, gameLanguage);
            // Native receives the same seven values in the same order as MSDKUserInfoManager.
            nativeSetUserDefault(accountId, roleId, zoneId, level, userCreateTime, currentDiamond, gameLanguage);

            BaseUtil.MSDKLogD(TAG, "retryPurchase");
            if(!this.isSetUserInfo){
                this.retryPurchase();
                this.isSetUserInfo = true;
            }
        } catch (Throwable e) {
            BaseUtil.MSDKLogE(TAG, "MSDKManager setUserInfo error, Throwable: "+e.toString());
        }
    }

    /**
     * Calls the purchase module's static instance() and then retryPurchase() by reflection. Every
     * Throwable, including ClassNotFoundException when that module is absent from the build, is
     * swallowed, so this is a no-op without the module.
     */
    private void retryPurchase(){

        try {
            Class<?> clazz = Class.forName("com.cynorix.msdk.iap.InAppPurchaseManager");
            Object obj = null;
            Method instanceMethod = clazz.getDeclaredMethod("instance");
            if(instanceMethod!=null){
                obj = instanceMethod.invoke(clazz);
            }
            if(obj!=null){
                Method mInitMethod = clazz.getMethod("retryPurchase");
                if(mInitMethod!=null){
                    mInitMethod.invoke(obj);
                }
            }
        }catch (Throwable e){}
    }

    /**
     * Empty versions are rejected; a valid one is stored in Java and then passed to native, and a
     * native failure after the Java update is only logged.
     */
    public void updateClientVersion(String clientVersion) {
        if (TextUtils.isEmpty(clientVersion)) {
            BaseUtil.MSDKLogE(TAG, "updateClientVersion clientVersion is null or empty");
            return;
        }

        try {
            MSDKUserInfoManager.getInstance().setClientVersion(clientVersion);
            nativeUpdateClientVersion(clientVersion);
        } catch (Throwable e) {
            BaseUtil.MSDKLogE(TAG, "MSDKManager updateClientVersion error, Throwable: "+e.toString());
        }
    }

    //获取 CallbackInfo 数据
    public String getCallbackInfo() {
        // Returns "" on failure. A Throwable reports one attribution event and then, because ret
        // is still "", a second "empty" event, so a single failing call produces two events.
        String ret = "";

        try {
            ret = CallbackInfoHelper.getInstance().generateCallbackInfo();
        } catch (Throwable e) {
            BaseUtil.MSDKLogE(TAG, "MSDKManager getCallbackInfo error, Throwable: "+e.toString());

            this.trackAttributionEvent("msdk_callback_info", "{\"msg\":\"native get callback info error\"}");
        }

        if (TextUtils.isEmpty(ret)) {
            this.trackAttributionEvent("msdk_callback_info", "{\"msg\":\"callback info is empty\"}");
        }

        return ret;
    }

    /**
     * Builds a JSON object of URL-encoded values; a null or empty map yields "". A failing entry
     * is logged and skipped while the rest are kept.
     */
    private String MapToJson(HashMap<String, String> map) {
        String json = "";

        try {
            if (map != null && !map.isEmpty()) {
                JSONObject jsonObject = new JSONObject();

                Iterator<?> iterator = map.keySet().iterator();

                while (iterator.hasNext()) {
                    try {
                        String key = String.valueOf(iterator.next());

                        String value = String.valueOf(map.get(key));
                        // Every key except "rank" has its value encoded with URLEncoder, and the
                        // "+" it uses for spaces becomes "%20". For example "a b&c" becomes
                        // "a+b%26c" and then "a%20b%26c", and a literal "+" is already "%2B", so
                        // it is unaffected.
                        if(!key.contentEquals("rank")){
                            String encodeStr = URLEncoder.encode(value);
                            if(encodeStr!=null){
                                value = encodeStr.replace("+", "%20");
                            }
                        }
                        jsonObject.put(key, value);
                    } catch (Throwable e) {
                        BaseUtil.MSDKLogE("JsonUtil", "MapToJson, JSONString  Throwable: "+e.toString());
                    }
                }

                json = jsonObject.toString();


            }
        } catch (Throwable e) {
            BaseUtil.MSDKLogE("JsonUtil", "MapToJson, Throwable: "+e.toString());
        }

        return json != null ? json : "";
    }

    /**
     * 启动线程进行配置文件的更新
     */
    public void updateAppConfig(){
        // Waits 5 seconds on a new thread before requesting the config. An exception here,
        // including the casts inside UpdateLocalAppConfig, ends the thread silently.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5 * 1000);
                    MSDKManager.this.UpdateLocalAppConfig("MSDKApp-Config.json");
                } catch (Exception e) {

                }
            }
        }).start();
    }

    /**
     * After 2 seconds, asks DidManager only when the native layer still reports an empty DID;
     * otherwise it just logs the DID.
     */
    public void lazyGetDID(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                BaseUtil.MSDKLogD(TAG, "lazyGetDID");
                try {
                    Thread.sleep(2000);
                    if(TextUtils.isEmpty(getDid())){
                        BaseUtil.MSDKLogD(TAG, "lazyGetDID did is null");
                        XLogger.d("get_did","lazyGetDID");
                        DidManager.getInstance().getDid();
                    }else{
                        BaseUtil.MSDKLogD(TAG, "lazyGetDID did is "+getDid());
                    }
                } catch (Exception e) {
                    BaseUtil.MSDKLogE(TAG, "lazyGetDID error "+e);
                }
            }
        }).start();
    }

    /**
     * 更新本地配置到服务器存储的文件
     * @param configName
     */
    public void UpdateLocalAppConfig(final String configName) {
        // Sends the locally stored version of configName, read under the key configName +
        // "_version", so the server can compare it with its own. The response callback then
        // replaces both stored values.
        XLogger.d("update_config","start request");
        String function = "通过本地版本号去请求获取更新配置文件：";
        BaseUtil.MSDKLogD(TAG, function + configName);

        MSDKTrace.getInstance().startTrace("MSDKGetConfig");

        final String versionKey = configName + "_version";

        //拼装请求参数：version
        String domain = (String) AppConfigManager.getAppConfig("domain");
        final String path = "/config/v1/download";
        Map<String, Object> params = new HashMap<>();
        // These casts need Integer values in app config; a missing or non-integer value throws
        // here, before any request is sent and before the trace is ended.
        int storeId = (int) AppConfigManager.getAppConfig("store_id");
        int regionId = (int) AppConfigManager.getAppConfig("region_id");
        String localVersion = AppConfigManager.getAppStringValue(versionKey);
        BaseUtil.MSDKLogD(TAG, "UpdateLocalAppConfig version:" + localVersion);
        params.put("store_id", storeId);
        params.put("region_id", regionId);
        params.put("config_version", localVersion);
        params.put("config_name", configName);

        final Callback callback = new Callback() {
            @Override
            public void onSuccess(int retcode, String message, String result, String reqid, int ver, String requestBody) {
                XLogger.d("update_config","success",requestBody);
                MSDKTrace.getInstance().endTrace("MSDKGetConfig", true);
                BaseUtil.MSDKLogD(TAG, "data=" + result);
                // A response is applied only when retcode is 0 and the body is longer than 10
                // characters. Otherwise the stored config stays as it is, and the outcome is still
                // reported with the success flag and the server message.
                if (retcode == 0 && !TextUtils.isEmpty(result) && result.length() > 10) {
                    // The body is stored before its version is parsed, so a body without a
                    // "version" field is still kept and acted on, but it is reported as a failure
                    // and the stored version key is left unchanged.
                    AppConfigManager.setAppStringValue(configName, result);
                    //更新配置的version
                    try {
                        JSONObject obj = new JSONObject(result);
                        String remoteVersion = obj.getString("version");
                        if (!TextUtils.isEmpty(remoteVersion)) {
                            AppConfigManager.setAppStringValue(versionKey, remoteVersion);
                        }
                        trackEventUpdateConfig(true, reqid, message);
                    } catch (Exception e) {
                        BaseUtil.MSDKLogD(TAG, "UpdateLocalAppConfig version error:" + e.toString());
                        trackEventUpdateConfig(false, reqid, e.toString());
                    }
                    // Called after the version step regardless of whether parsing succeeded, so
                    // the newly stored config takes effect immediately.
                    AppConfigManager.configActionImmediately();
                }else{
                    trackEventUpdateConfig(true, reqid, message);
                }
            }
            @Override
            public void onFailed(int http_status, String error, String reqid, String requestBody) {
                // A transport failure reports code 0 with the error and request ID, and leaves
                // stored config and version untouched.
                trackEventUpdateConfig(false, reqid, error);
                MSDKTrace.getInstance().endTrace("MSDKGetConfig", false);
                XLogger.e("update_config","failed:msg:" + error + " reqId:" + reqid, requestBody);
            }
        };
        NetworkManager.getInstance().requestPost(params, domain, path, false, callback);
    }

    /**
     * Sends "__get_configuration_event__" with code 1 and an empty message on success, or code 0
     * with msg + " reqID=" + reqid on failure; for example "timeout" with reqid "r1" becomes
     * "timeout reqID=r1". JSON errors are swallowed.
     */
    private void trackEventUpdateConfig(boolean isSuccess,  String reqid, String msg) {
        try {
            JSONObject object = new JSONObject();
            object.put("config_result_code", (isSuccess ? 1 : 0));
            String errMsg = (isSuccess ? "" : msg + " reqID=" + reqid);
            object.put("config_result_message", errMsg);
            this.trackEvent("__get_configuration_event__", object.toString());
        } catch (Exception e) {
        }
    }

    public void initNetwork() {
        try {
            String appName   = (String) AppConfigManager.getAppConfig("app_name");
            String msdkKey = (String) AppConfigManager.getAppConfig("msdk_key");
            String paymentKey = (String) AppConfigManager.getAppConfig("payment_sign_key");
            String did = this.getDid();

            // With a payment key the three-argument init is used; with only app_name and msdk_key
            // the two-argument one. If either of those two is empty, NetworkManager.init is
            // skipped, but initIPDomain still runs.
            if(!TextUtils.isEmpty(appName) && !TextUtils.isEmpty(msdkKey) && !TextUtils.isEmpty(paymentKey)) {
                //需要使用支付能力的游戏
                NetworkManager.getInstance().init(appName, msdkKey, paymentKey);
            } else if (!TextUtils.isEmpty(appName) && !TextUtils.isEmpty(msdkKey)) {
                NetworkManager.getInstance().init(appName, msdkKey);
            }

            // The DID is forwarded only when non-empty; an empty result from getDid leaves
            // NetworkManager without one.
            if (!TextUtils.isEmpty(did)) {
                NetworkManager.getInstance().setDid(did);
            }

            BaseUtil.MSDKLogD(TAG, "MSDKManager initNetwork()");
            NetworkManager.getInstance().initIPDomain();
        }catch (Exception e){
            BaseUtil.MSDKLogE(TAG, "MSDKManager initNetwork error："+e.toString());
        }
    }

    private void startHeartService(){
        // The interval comes from AppConfigManager.config_heartbeat_interval as it stands when
        // initPart2 runs.
        HeartbeatManager.getInstance().startHeartbeat(AppConfigManager.config_heartbeat_interval);
    }

    private void initXLog() {
        XLogger.getInstance().initXLog();
    }

    /**
     * Gets the push singleton via its static getInstance, falling back to the no-arg constructor
     * when that returns null, and caches it. init() is invoked on every call, and any Throwable,
     * including a missing push class, is ignored.
     */
    public static void initPushManager() {
        try {
            Class<?> clazz = Class.forName("com.cynorix.msdk.push.MSDKPushManager");
            if (pushManagerObject == null) {
                Method instanceMethod = clazz.getDeclaredMethod("getInstance");
                if(instanceMethod!=null){
                    pushManagerObject = instanceMethod.invoke(clazz);
                }
                if (pushManagerObject == null) {
                    pushManagerObject = clazz.newInstance();
                }
            }

            if (pushManagerObject != null) {
                Method initMethod = clazz.getMethod("init");
                if (initMethod != null) {
                    initMethod.invoke(pushManagerObject);
                }
            }
        } catch (Throwable e) {
        }
    }

    // 操作透传intent
    public void PerformIntent(Bundle bundle){
        try {
            if (bundle != null) {
                // Both values come from intent extras. diy_params is inserted into the JSON text
                // unquoted, so it must already be valid JSON; task_id is placed inside quotes as
                // is.
                String task_id = bundle.getString("msdk_task_id");
                String diy_params = bundle.getString("msdk_diy_params");
                // A missing extra becomes an empty JSON object.
                if (TextUtils.isEmpty(diy_params)) {
                    diy_params = "{}";
                }

                // Only intents with a non-empty msdk_task_id produce an event. With task "t1" and
                // no params the text is {"msdk_task_id": "t1","msdk_diy_params":{}}.
                if (!TextUtils.isEmpty(task_id)) {
                    BaseUtil.MSDKLogD(TAG, "PerformIntent msdk_task_id=" + task_id);
                    String eventDesc = "{\"msdk_task_id\": \"" + task_id + "\"," + "\"msdk_diy_params\":" + diy_params + "}";
                    BaseUtil.MSDKLogD(TAG, "eventDesc=" + eventDesc);

                    if(isInited) {
                        BaseUtil.MSDKLogD(TAG, "isInited check: true");

                        pushClickEvent(eventDesc);
                    }else {
                        BaseUtil.MSDKLogD(TAG, "isInited check: false");

                        pushEventDesc = eventDesc;
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Called at the end of initPart2; sends the one buffered push click, if any. Clearing the
     * field afterwards means the same intent is not sent twice.
     */
    private void checkPushClickEvent() {
        if(!TextUtils.isEmpty(pushEventDesc)) {
            BaseUtil.MSDKLogD(TAG, "checkPushClickEvent true");
            getInstance().trackEvent("__push_click__", pushEventDesc);

            pushEventDesc = null;
        }else {
            BaseUtil.MSDKLogD(TAG, "checkPushClickEvent false");
        }
    }

    private void pushClickEvent(String desc){
        BaseUtil.MSDKLogD(TAG, "pushClickEvent eventDesc=" + desc);
        getInstance().trackEvent("__push_click__", desc);
    }

    // 初始化AiHelp模块
    private static void initAIHelp() {
        BaseUtil.MSDKLogD(TAG, "InitAIHelp");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3 * 1000);

                    AIHelpConfig config = AppConfigManager.getAiHelpConfig();
                    Activity activity = BaseUtil.getDefaultActivity();

                    if (config == null) {
                        return ;
                    }

                    if (activity == null) {
                        return ;
                    }

                    try {
                        Class<?> clazz;

                        clazz = Class.forName("com.cynorix.msdk.elva.MSDKElvaManager");

                        if (aiHelpManagerObject == null) {
                            Method instanceMethod = clazz.getDeclaredMethod("getInstance");
                            if (instanceMethod != null) {
                                aiHelpManagerObject = instanceMethod.invoke(clazz);
                            }

                            if (aiHelpManagerObject == null) {
                                aiHelpManagerObject = clazz.newInstance();
                            }
                        }

                        if (aiHelpManagerObject != null) {
                            // The module is initialized with the stored Activity and the key,
                            // domain and ID from AIHelpConfig, in that order. Reflection errors
                            // are printed, and the outer catch also absorbs an interrupted sleep.
                            Method initMethod = clazz.getMethod("init", Activity.class, String.class, String.class, String.class);
                            if (initMethod != null) {
                                initMethod.invoke(aiHelpManagerObject, BaseUtil.getDefaultActivity(), config.getAIHelpAppKey(), config.getAIHelpAppDomain(), config.getAIHelpAppID());
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {

                }
            }
        }).start();
    }

    /**
     * Serializes the module name and result with ModuleInitResult.toJson and delivers it to the
     * Unity object and method named by the constants above.
     */
    public void postModuleInitResult(String name,boolean isSuccess){
        UnityBridge.UnitySendMessage(MSDK_UNITY_GB_MANAGER, MSDK_UNITY_METHOD_MODULE_INIT, new ModuleInitResult(name, isSuccess).toJson());
    }

    /**
     * Only toggles BaseUtil's log switch.
     */
    public void setMSDKLogEnable(boolean isEnable) {
        BaseUtil.setShowLog(isEnable);
    }
}
