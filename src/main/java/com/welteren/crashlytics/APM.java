/*
 * Connects the app's crash reporting to MonitorCrash and keeps its settings in the private
 * preferences file SP_APM across launches. initConfig and setUserId write settings there, and init
 * reads them through loadLocalConfig, so values stored by initConfig only reach the monitor on a
 * later init. init registers this object with CrashMgr, which forwards its static calls here, and
 * builds mMonitorCrash only when enabled. When a crash is reported through mCrashCallback or
 * mCrashFilter, writeCrashInfo saves its stack text to a temp file in the MLSDK cache directory
 * and waits for the write to finish.
 */
package com.welteren.crashlytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.apm.insight.CrashType;
import com.apm.insight.ICrashCallback;
import com.apm.insight.ICrashFilter;
import com.apm.insight.MonitorCrash;
import com.apm.insight.Npth;
import com.privotix.unityplugin.AppInfo;
import com.privotix.unityplugin.ICrashSDK;
import com.privotix.unityplugin.Utile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;

import org.json.JSONObject;

public class APM implements ICrash, ICrashSDK {
    /**
     * Keys in the SP_APM preferences: initConfig writes appid, token and userid, setUserId writes
     * userid, setEnable writes enable, and loadLocalConfig reads all four.
     */
    public static final String KEY_APPID = "appid";
    public static final String KEY_USERID = "userid";
    public static final String KEY_ENABLE = "enable";
    public static final String KEY_TOKEN = "token";

    private static final String TAG = "MLSDK-APM";
    private static final String SP_APM = "__MLSDK_APM__";

    private Context mContext;
    private boolean mDebug;
    /**
     * Set only by loadLocalConfig, so setEnable changes nothing in the running process; the stored
     * value is read on the next init.
     */
    private boolean mEnable;

    private String mAppId;
    private String mToken;
    private String mUserId;
    /**
     * Cached by getDeviceId on first non-empty read.
     */
    private String mDeviceId;

    /**
     * Stays null when disabled or when init fails; the tag methods return early while it is null.
     */
    private MonitorCrash mMonitorCrash;
    /**
     * Registered in init for NATIVE and ANR; a null stack is stored as an empty string so the file
     * still gets its header.
     */
    private final ICrashCallback mCrashCallback = new ICrashCallback() {
        @Override
        public void onCrash(CrashType crashType, String crashStack, Thread thread) {
            if (mDebug) {
                String threadName = "unknown";
                long threadId = 0;
                if (null != thread) {
                    threadName = thread.getName();
                    threadId = thread.getId();
                }
                Log.e(TAG, "ICrashCallback, onCrash, type:" + crashType.getName() + " s:"
                        + crashStack + " thread:" + threadName + " tid:" + threadId);
            }
            String stack = "";
            if (null != crashStack) stack = crashStack;
            // The ordinal is what writeCrashInfo compares against ANR to choose the file name and
            // header.
            writeCrashInfo(mContext, crashType.ordinal(), stack);
        }
    };
    /**
     * Installed with Npth.setCrashFilter in init; both methods record the crash and then return
     * true.
     */
    private final ICrashFilter mCrashFilter = new ICrashFilter() {
        @Override
        public boolean onJavaCrashFilter(Throwable throwable, Thread thread) {
            if (mDebug) {
                String name = "unknown";
                long id = 0;
                if (null != thread) {
                    name = thread.getName();
                    id = thread.getId();
                }
                Log.e(TAG, "ICrashFilter, onJavaCrashFilter, type: JavaCrash, thread:" + name
                        + " tid:" + id + ", Throwable:" + throwable);
            }
            String str = "";
            if (null != throwable) str = throwable.toString();
            // Java crashes are written with the NATIVE ordinal, so like every non-ANR type they go
            // to the UncaughtException file.
            writeCrashInfo(mContext, CrashType.NATIVE.ordinal(), str);
            return true;
        }

        @Override
        public boolean onNativeCrashFilter(String nativeStack, String threadName) {
            if (mDebug) {
                Log.e(TAG, "ICrashFilter, onNativeCrashFilter, type: NativeCrash, nativeStack:"
                        + nativeStack + ", threadName:" + threadName);
            }
            String str = "";
            if (null != nativeStack) str = nativeStack;
            writeCrashInfo(mContext, CrashType.NATIVE.ordinal(), str);
            return true;
        }
    };

    /**
     * Reads stored settings, registers with CrashMgr, then builds and starts the monitor; debug
     * mode comes from AppInfo, and any failure is caught and logged only in debug.
     */
    @Override
    public void init(Application application, String appId, boolean debug, String channel, String clientVersion) {
        try {
            Context context = application.getApplicationContext();
            mDebug = AppInfo.isDebugMode();
            if (mDebug) Log.d(TAG, "init, channel:" + channel + " version:" + clientVersion);
            mContext = context;
            loadLocalConfig(context);
            // Done before the enable check, so CrashMgr forwards to this instance even when
            // reporting is disabled; a second instance is ignored by CrashMgr.
            CrashMgr.SetCrashInstance(this);
            if (!mEnable) return;
            PackageManager packageManager = application.getPackageManager();
            PackageInfo packageInfo;
            packageInfo = packageManager.getPackageInfo(application.getPackageName(), 0);
            String versionName = packageInfo.versionName;
            // Fall back to a default version name when the package has none
            if (TextUtils.isEmpty(versionName)) {
                versionName = "1.0";
            }
            // clientVersion must be a whole number: "123" gives 123, while "1.2.3" fails to parse
            // and leaves 0.
            long version = 0;
            try {
                version = Long.parseLong(clientVersion);
            } catch (NumberFormatException e) {
                if (mDebug) {
                    Log.e(TAG, "init, invalid clientVersion: " + clientVersion);
                }
            }

            // getUserId returns the field's current value whenever it is called, so later
            // setUserId calls are visible to it; getDid always returns null.
            mMonitorCrash = MonitorCrash.init(context, MonitorCrash.Config.app(mAppId)
                    .token(mToken).versionCode(version).versionName(versionName).channel(channel)
                    .dynamicParams(new MonitorCrash.Config.IDynamicParams() {
                        @Override
                        public String getUserId() {
                            return mUserId;
                        }

                        @Override
                        public String getDid() {
                            return null;
                        }
                    }).debugMode(mDebug).autoStart(true).build());
            // No callback is registered for other crash types; Java crashes are handled in
            // mCrashFilter's onJavaCrashFilter.
            mMonitorCrash.registerCrashCallback(mCrashCallback, CrashType.NATIVE);
            mMonitorCrash.registerCrashCallback(mCrashCallback, CrashType.ANR);
            Npth.setCrashFilter(mCrashFilter);
        } catch (Throwable e) {
            if (mDebug) Log.e(TAG, "init, Exception:" + e);
        }
    }

    @Override
    public String getName() {
        return "APM_Oversea";
    }

    /**
     * Only the switch to debug is logged.
     */
    @Override
    public void setDebug(boolean debug) {
        if (debug) {
            Log.d(TAG, "setDebug, " + debug);
        }
        mDebug = debug;
    }

    @Override
    public boolean isEnable() {
        if (mDebug) {
            Log.d(TAG, "isEnable, " + mEnable);
        }
        return mEnable;
    }

    /**
     * Only stores the flag; it does nothing before init or initConfig has set mContext.
     */
    @Override
    public void setEnable(boolean enable) {
        if (mDebug) {
            Log.d(TAG, "setEnable, " + enable);
        }
        if (null == mContext) return;
        SharedPreferences sp = mContext.getSharedPreferences(SP_APM, Context.MODE_PRIVATE);
        sp.edit().putBoolean(KEY_ENABLE, enable).apply();
    }

    /**
     * Expects a JSON object; each value goes through optString, so {"lvl":5,"vip":true} adds
     * ("lvl","5") and ("vip","true"). Malformed JSON fails while parsing, before any tag is added.
     */
    @Override
    public void addTags(String tags) {
        if (mDebug) {
            Log.d(TAG, "addTags, " + tags);
        }
        if (!mEnable) return;
        if (null == mContext) return;
        if (TextUtils.isEmpty(tags)) return;
        if (null == mMonitorCrash) return;
        try {
            JSONObject o = new JSONObject(tags);
            Iterator iterator = o.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                String value = o.optString(key);
                mMonitorCrash.addTags(key, value);
            }
        } catch (Throwable t) {
            if (mDebug) {
                Log.e(TAG, "AddTags, Exception:" + t.toString());
            }
        }
    }

    /**
     * Pairs with an empty key or value are dropped.
     */
    @Override
    public void addTag(String key, String value) {
        if (mDebug) {
            Log.d(TAG, "addTag, " + key + "-" + value);
        }
        if (!mEnable) return;
        if (null == mContext) return;
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) return;
        if (null == mMonitorCrash) return;
        try {
            mMonitorCrash.addTags(key, value);
        } catch (Throwable t) {
            if (mDebug) {
                Log.e(TAG, "AddTag, Exception:" + t.toString());
            }
        }
    }

    /**
     * While nothing is cached, every call retries the stored lookup; returns "" rather than null.
     */
    @Override
    public String getDeviceId() {
        if (TextUtils.isEmpty(mDeviceId)) {
            mDeviceId = getApmDeviceId();
        }
        if (mDebug) {
            Log.d(TAG, "getDeviceId, " + mDeviceId);
        }
        return null == mDeviceId ? "" : mDeviceId;
    }

    /**
     * Reads "bd_did" from the preferences named "applog_stats_" plus the app id, e.g.
     * "applog_stats_1234". When disabled, mAppId is never loaded, so this returns null.
     */
    private String getApmDeviceId() {
        if (null == mContext || TextUtils.isEmpty(mAppId)) return null;
        try {
            String spName = "applog_stats_" + mAppId;
            SharedPreferences sp = mContext.getSharedPreferences(spName, Context.MODE_PRIVATE);
            String ret = sp.getString("bd_did", null);
            if (mDebug) {
                Log.d(TAG, "getApmDeviceId, SP[" + spName + "] bd_did=" + ret);
            }
            return ret;
        } catch (Throwable t) {
            if (mDebug) {
                Log.e(TAG, "getApmDeviceId, " + t.getMessage());
            }
        }
        return null;
    }

    /**
     * Only writes to the preferences, leaving the fields unchanged until the next init. Setting
     * mContext lets setEnable and setUserId store values even if init has not run.
     */
    @Override
    public void initConfig(Activity activity, String config) {
        if (TextUtils.isEmpty(config)) {
            return;
        }

        mContext = activity.getApplicationContext();
        try {
            JSONObject o = new JSONObject(config);
            // Only "debug":1 turns logging on; any other value, or no key, turns it off.
            mDebug = o.optInt("debug", 0) == 1;
            // A missing app id is stored as "0", which is not empty, so loadLocalConfig then keeps
            // "0" and does not use the string resource.
            String appId = o.optString("apm_appId", "0");
            String userId = o.optString("userId", "0");
            if (mDebug) {
                Log.d(TAG, "InitConfig, appId: " + appId + " userId:" + userId);
            }
            SharedPreferences sp = mContext.getSharedPreferences(SP_APM, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(KEY_APPID, appId);
            editor.putString(KEY_TOKEN, o.optString("apm_token", ""));
            editor.putString(KEY_USERID, userId);
            editor.apply();
        } catch (Exception e) {
            if (mDebug) {
                Log.e(TAG, "InitConfig, Exception: " + e.toString());
            }
        }
    }

    /**
     * A null id becomes "0"; the field changes at once and is stored only if mContext is set.
     */
    @Override
    public void setUserId(String userId) {
        if (mDebug) {
            Log.d(TAG, "setUserId, " + userId);
        }
        if (userId == null) userId = "0";
        mUserId = userId;
        if (null != mContext) {
            SharedPreferences sp = mContext.getSharedPreferences(SP_APM, Context.MODE_PRIVATE);
            sp.edit().putString(KEY_USERID, userId).apply();
        }
    }

    /**
     * Enable defaults to true; when disabled it returns before reading the ids, so they stay null.
     * An empty stored app id or token falls back to the string resources.
     */
    private void loadLocalConfig(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences(SP_APM, Context.MODE_PRIVATE);
            mEnable = sp.getBoolean(KEY_ENABLE, true);
            if (!mEnable) {
                Log.d(TAG, "loadLocalConfig, APM disabled");
                return;
            }
            mAppId = sp.getString(KEY_APPID, "");
            if (TextUtils.isEmpty(mAppId)) {
                mAppId = context.getString(R.string.mlsdk_crash_apm_appid);
            }
            mToken = sp.getString(KEY_TOKEN, "");
            if (TextUtils.isEmpty(mToken)) {
                mToken = context.getString(R.string.mlsdk_crash_apm_token);
            }
            mUserId = sp.getString(KEY_USERID, "0");
            if (mDebug) {
                Log.d(TAG, "loadLocalConfig, enable:" + mEnable + "\tappId:" + mAppId
                        + "\tuserId:" + mUserId);
            }
        } catch (Throwable t) {
            if (mDebug) {
                Log.e(TAG, "loadLocalConfig, Exception:" + t.toString());
            }
        }
    }

    /**
     * ANR gives "anrTrace: " in MLSDK-ANR.temp and every other type gives "stackTrace: " in
     * MLSDK-UncaughtException.temp; an ANR with stack "s" writes "anrTrace: \ns".
     */
    private void writeCrashInfo(Context context, int crashType, String crashStack) {
        String content;
        String fileName;
        if (crashType == CrashType.ANR.ordinal()) {
            content = "anrTrace: ";
            fileName = "MLSDK-ANR.temp";
        } else {
            content = "stackTrace: ";
            fileName = "MLSDK-UncaughtException.temp";
        }
        content += "\n";
        content += crashStack;
        String finalContent = content;
        String finalFileName = fileName;
        // The write runs on a new thread, and the crash callback waits for it: after a crash the
        // process may end as soon as the callback returns, and the record must be on disk by then.
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    saveToCacheFile(mContext, finalContent, finalFileName);
                } catch (Throwable t) {
                    if (mDebug) {
                        Log.e(TAG, "writeCrashInfo, Exception: " + t.toString());
                    }
                }
            }
        });
        th.start();
        try {
            // If interrupted, the wait ends early and the write may still be running.
            th.join();
        } catch (InterruptedException e) {
        }
    }

    /**
     * The stream is opened without append, so each file holds only the latest crash of its kind,
     * as UTF-8 bytes; failures are logged only in debug.
     */
    public void saveToCacheFile(Context context, String content, String fileName) {
        FileOutputStream oS = null;
        try {
            File file = new File(Utile.GetCacheDir(context, "MLSDK"));
            try {
                if (!file.exists()) {
                    file.mkdirs();
                }
            } catch (Throwable t) {
                if (mDebug) {
                    Log.d(TAG, "saveToCacheFile, mkdir Throwable: " + t.toString());
                }
            }
            File f = new File(file, fileName);
            oS = new FileOutputStream(f);
            oS.write(content.getBytes("UTF-8"));
            oS.flush();
        } catch (Throwable t) {
            if (mDebug) {
                Log.d(TAG, "saveToCacheFile, write Throwable: " + t.toString());
            }
        }
        // Closing outside the write's try ensures it runs whether or not the write succeeded.
        if (oS != null) {
            try {
                oS.close();
            } catch (Throwable t) {
                if (mDebug) {
                    Log.d(TAG, "saveToCacheFile, close Throwable: " + t.toString());
                }
            }
        }
    }
}
