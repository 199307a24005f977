/*
 * Sends two kinds of startup-progress reports through ReportManager. ReportMainStep sends one
 * record per major launch stage and also tags crash reports with that stage name. ReportMiniStep
 * sends finer sub-step records, gated by a separate setting that can limit them to a single stage.
 * Each switch is read from UnityPlayerPrefs on first use and cached in static fields for the rest
 * of the process. Each record carries the elapsed milliseconds since client_report_init's startup
 * time, and stages are identified by enum ordinal.
 */
package com.privotix.unityplugin.report;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

import com.privotix.unityplugin.AppInfo;
import com.privotix.unityplugin.UnityPlayerPrefs;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class client_loginv2_data {
    /**
     * Reports carry the ordinal of these constants, fromInt maps ordinals back, and ReportMiniStep
     * builds a bit mask from them. Inserting or reordering constants therefore changes the number
     * sent for every later stage; kMaxCount occupies the last ordinal.
     */
    public enum mainstep {
        kInvalid, // 非法
        kOnCreate, // 进入Java层
        kExtract, // 解压安装包内得Raw资源
        kShowSplashLogo, // 显示开机logo
        kShowSplashVideo, // 显示开机视频
        kPreDownload, // 预下载线程启动
        kNativeLogin, // Native层更新（Java层下载完Copy逻辑后的）
        kCopyLogic, // 准备拷贝Java动态库，和开机Logo
        kStartGame, // 启动游戏
        
        kLoadLogic, // 加载Java动态库
        kStartEngine, // 启动引擎Native线程
        kCSharpStart,     // 进入C#的Start回调
        kShowGame, // 主线程调用SplashScreen.Destroy
        
        kJavaUI,   // 显示Java的UI
        kMaxCount;

        /**
         * Scans values() linearly for a matching ordinal. For example, fromInt(2) returns
         * kExtract, while a negative code or one past kMaxCount falls through to kInvalid.
         */
        public static mainstep fromInt(int code) {
            try {
                for (mainstep data : mainstep.values()) {
                    if (data.ordinal() == code) {
                        return data;
                    }
                }
            } catch (Throwable throwable) {
            }

            return kInvalid;
        }
    }

    /**
     * Only ministep ordinals reach the mini-step record, so the constant order here is part of the
     * report format in the same way as in mainstep.
     */
    public enum ministep {
        kInvalid,
        kOnCreate,
        kCheckUnityPlayer,              // 接入的渠道合法
        kUnityPlayerOnCreateStart,      // 主类的OnCreate开始回调
        kUnityPlayerOnCreateEnd,        // 主类的OnCreate结束回调
        
        kLoginLogUploadStart,           // 上传小包日志，开始
        kLoginLogUploadConnetFailed,    // 上传小包日志，连接服务器失败
        kLoginLogUploadFailed,          // 上传小包日志，发送失败
        kLoginLogUploadSucceeded,       // 上传小包日志，发送成功
        kLoginLogUploadEnd,             // 上传小包日志，结束

        kExtractStart,                  // 解压缩，开始回调
        kExtractFailed,                 // 解压缩，失败返回（但不能保证已经失败产生），只在失败完成一个文件时回调
        kExtractEnd,                    // 结束回调（有可能失败也会产生）

        kShowSplashLogoStart,           // 显示开机Logo线程，开始
        kShowSplashLogoEnd,             // 显示开机Logo线程，结束
        kShowSplashVideoStart,          // 显示开机视频线程，开始
        kShowSplashVideoPrepared,       // 显示开机视频线程，就绪
        kShowSplashVideoCompletion,     // 显示开机视频线程，成功
        kShowSplashVideoFailed,         // 显示开机视频线程，失败（可能会线程中断，如用户中途退出）
        kShowSplashVideoEnd,            // 显示开机视频线程，结束

        kPreDownloadStart,              // 预下载线程，诞生
        kPreDownloadSucceeded,          // 预下载线程，成功返回
        kPreDownloadFailed,             // 预下载线程，失败返回
        kPreDownloadEnd,                // 预下载线程，死亡

        kNativeLoginStart,              // Native更新流程，开始
        kNativeLoginFailed,             // Native更新流程，下载MD5失败
        kNativeLoginMD5Error,           // Native更新流程，下载成功，但MD5校验失败（包括未检查到MD5）
        kNativeLoginEnd,                // Native更新流程，结束

        kJavaCopyLogicStart,              // 预下载线程，诞生
        kJavaCopyLogicWaitNativeLogin,    // 预下载线程，发起拷贝请求，等待native更新完成的通知
        kJavaCopyLogicNotifyNativeLogin,  // 预下载线程，收到native更新完成的通知
        kJavaCopyLogicMD5Error,           // 预下载线程，MD5校验不通过，请求重新拷贝
        kJavaCopyLogicFailed,             // 预下载线程，下载文件失败
        kJavaCopyLogicEnd,                // 预下载线程，死亡

        kJavaReCopyLogicStart,  
        kJavaReCopyLogicMD5Error,
        kJavaReCopyLogicFailed,
        kJavaReCopyLogicEnd,

        kCppCopyLogic,

        kCheckStartGameFromJavaCopyLogicEnd,
        kCheckStartGameFromNativeLogin,
        kCheckStartGameFromJavaReCopyLogicEnd,

        kJavaLoadLogicStart,            // 开始加载Java层的动态库（libmobaxxxx.so）
        kJavaLoadLogicError,            // 加载失败
        kJavaLoadLogicEnd,              // 结束
        
        kJavaLoadSplitSOStart,          // 开始加载Split SO
        kJavaLoadSplitSOError,          // 开始出错
        kJavaLoadSplitSOEnd,            // 完成

        kEngineNativeRenderFirstFrameStart,          // 引擎渲染第一帧回调
        kEngineNativeRenderFirstFrameEnd,          // 引擎渲染第一帧回调结束 由于底层是同步回调只记录一次

        // C# DoNL 流程记录点
        kCSharpSplashScreen,              // 冷启动Logo播放流程开始
        kCSharpGameEntry,                 // C# GameEntry调用
        kCSharpGameStart,                 // C# 引擎回调Start方法
        kCSharpGameMain,                  // C# 引擎回调Main方法
        kCSharpGameInit,                  // C# 引擎回调Init方法
        kCSharpLStep_GameInitStart,       // C# 开始流程初始化
        kShowGame,  
        kStartEngine,

        // Java流程记录点
        kJavaUILoadingStart,            // 进入加载条UI
        kJavaUILoadingEnd,              // 离开加载条UI

        kJavaUIPRIVATE_POLICYStart,                 // 进入隐私协议UI
        kJavaUIPRIVATE_POLICYEnd,                   // 离开隐私协议UI
        kJavaUIANNOUNCEMENTStart,                   // 进入资讯界面UI
        kJavaUIANNOUNCEMENTEnd,                     // 离开资讯界面UI
        kJavaUIANNOUNCEMENT_FORCEStart,             // 进入强制更新资讯UI
        kJavaUIANNOUNCEMENT_FORCEEnd,               // 离开强制更新资讯UI
        kJavaUINETWORK_OFFLINEStart,
        kJavaUINETWORK_OFFLINEEnd,
        kJavaUINETWORK_NOT_AVAILABLEStart,
        kJavaUINETWORK_NOT_AVAILABLEEnd,
        kJavaUIDISKFULLStart,
        kJavaUIDISKFULLEnd,
        kJavaUIDIALOG_POPUPStart,
        kJavaUIDIALOG_POPUPEnd,
        // Native流程错误点
        kNativeLoginXMLMiss,
        kNativeLoginFileMiss,
        kNativeLoginMD5Miss,

        // IL2CPP 关键流程埋点
        kEngineIL2CPPSetDataDirV2,
        kEngineIL2CPPSetDataDir,
        kEngineIL2CPPInit,
        kEngineIL2CPPSetConfig,

        kMaxCount;

        /**
         * Same linear ordinal lookup as mainstep.fromInt; any code with no matching constant
         * yields kInvalid.
         */
        public static ministep fromInt(int code) {
            try {
                for (ministep data : ministep.values()) {
                    if (data.ordinal() == code) {
                        return data;
                    }
                }
            } catch (Throwable throwable) {
            }

            return kInvalid;
        }
    }

    /**
     * -1 means the setting has not been read yet. After the first ReportMainStep call it holds the
     * stored value, and any value at or below 0 disables main-step reports.
     */
    private static int mMainStepOn = -1;
    /**
     * Stored mini-step setting: 0 or less disables mini-step reports, 999 allows every stage, and
     * any other value must equal one stage's mask exactly.
     */
    private static int mMiniStepOn = -1;
    /**
     * Kept separate from mMiniStepOn because every int value of that field is meaningful, so none
     * can serve as the not-yet-read marker.
     */
    private static boolean mMiniStepConfDecoded = false;

    /**
     * 上报登陆大步骤
     * @param activity
     * @param step
     */
    public static void ReportMainStep(Activity activity, mainstep step) {
        // Runs before the enable check, so crash reports are tagged with the stage name even when
        // main-step reporting is switched off.
        traceStepForCrashlytics(step.name());

        if (mMainStepOn == -1) {
            // Missing setting defaults to 1, so main-step reporting is on unless the stored value
            // is 0 or negative.
            mMainStepOn = UnityPlayerPrefs.getInt(activity, "NLReportMainStep", 1);
            if (AppInfo.isDebugMode()) {
                Log.d("client_loginv2_data", "ReportMainStep, conf:" + mMainStepOn);
            }
        }
        if (mMainStepOn <= 0) {
            return;
        }

        try {
            // Milliseconds since startup on the monotonic clock, which is unaffected by wall-clock
            // changes.
            long loginTime = SystemClock.elapsedRealtime() - client_report_init.GetStartupTime();
            // Fields are joined with '|' and the stage part with ';'. For example, launch count 3,
            // stage kExtract (ordinal 2), full extract on and 1500 ms give the segment
            // "3;2;1;1500" between the version and the empty field before cclass.
            String data = "2|" + AppInfo.getClientGameVersion() + "|" + AppInfo.getLaunchCount() + ";" + step.ordinal() + ";" + (AppInfo.getExtractAll(activity)?"1":"0") + ";" + loginTime + "||" + AppInfo.getCClass() + "|"+ AppInfo.getAppUUID(activity) + "|" + AppInfo.getAppClickId() + "|" + AppInfo.getChannel() + "|" + AppInfo.getIfCClass();
            // The elapsed time is passed both as a separate argument and inside the data string.
            ReportManager.Send(AppInfo.getNativeZoneId(), AppInfo.getNativeAccountId(), 0, loginTime, "client_loginv2_data", data);
        } catch (Throwable throwable) {
            // Every failure is only logged, so a reporting error never propagates into the startup
            // code that calls this.
            Log.e("client_loginv2_data", "ReportMainStep, main:" + step.toString() + ", Throwable: " + throwable.toString());
        }
    }

    /**
     * 上报登陆小步骤，默认只有TapTap渠道生效
     * @param activity
     * @param mainStep
     * @param miniStep
     */
    public static void ReportMiniStep(Activity activity, mainstep mainStep, ministep miniStep) {
        if (!mMiniStepConfDecoded) {
            // The default is 999 (all stages) only when the channel equals the given string,
            // otherwise 0 (off); a stored setting overrides either default.
            mMiniStepOn = UnityPlayerPrefs.getInt(activity, "NLReportMiniStep", (("and_taptap_test".equals(AppInfo.getChannel())) ? 999 : 0));
            if (AppInfo.isDebugMode()) {
                Log.d("client_loginv2_data", "ReportMiniStep, conf:" + mMiniStepOn);
            }
            mMiniStepConfDecoded = true;
        }
        if (mMiniStepOn <= 0) {
            return;
        }
        if (mMiniStepOn != 999) {
            // The mask is 1 shifted by ordinal minus 1: kOnCreate gives 1, kExtract gives 2,
            // kStartGame gives 128. A setting of 2 therefore reports only kExtract sub-steps. For
            // kInvalid the shift count of -1 is taken as 31 by Java, producing Integer.MIN_VALUE,
            // which no positive setting can equal.
            int mask = 1 << (mainStep.ordinal() - 1);
            if (mMiniStepOn != mask) {
                return;
            }
        }

        try {
            long loginTime = SystemClock.elapsedRealtime() - client_report_init.GetStartupTime();
            long launchCount = AppInfo.getLaunchCount();
            String version = AppInfo.getClientGameVersion();
            int mainStepIndex = mainStep.ordinal();
            int miniStepIndex = miniStep.ordinal();
            int cclass = AppInfo.getCClass();
            String uuid = AppInfo.getAppUUID(activity);
            long clickId = AppInfo.getAppClickId();
            String channel = AppInfo.getChannel();
            // Unlike the main-step record, the launch count leads and the literal "2" sits between
            // click id and channel. For example, count 3, kExtract (2), kExtractEnd (14) start
            // "3|<version>|2|14||".
            String data = launchCount + "|" + version + "|" + mainStepIndex + "|" + miniStepIndex + "||" + cclass + "|" + uuid +"|" + clickId + "|2|" + channel;
            ReportManager.Send(AppInfo.getNativeZoneId(), AppInfo.getNativeAccountId(), 0, loginTime, "client_loginv2_data_min", data);
        } catch (Throwable throwable) {
            Log.e("client_loginv2_data", "ReportMiniStep, main:" + mainStep.toString() + ", mini: " + miniStep.toString() + ", Throwable: " + throwable.toString());
        }
    }

    /**
     * The reflected service instance and its addTags method are cached once found. Only the method
     * is checked for null, so after a failed lookup the next call repeats the class lookup.
     */
    private static Object crashlytics;
    private static Method crashlyticsAddTag;
    /**
     * A single shared map is reused, so each call overwrites the one "nl_main_step" key and passes
     * the same map object every time.
     */
    private static Map<String,String> crashlyticsTags = new HashMap<>();
    private static void traceStepForCrashlytics(String step) {
        try {
            if (crashlyticsAddTag == null) {
                // Loaded by name so this works when the crash service class is absent; in that
                // case the ClassNotFoundException is caught below.
                Class<?> crashlyticsClass = Class.forName("com.bytedance.ttgame.module.crash.CrashService");
                // 先完成实例创建
                Method instanceGetter = crashlyticsClass.getMethod("getInstance");
                crashlytics = instanceGetter.invoke(null);
                crashlyticsAddTag = crashlyticsClass.getDeclaredMethod("addTags", new Class[]{ Map.class });
            }
            crashlyticsTags.put("nl_main_step", step);
            crashlyticsAddTag.invoke(crashlytics, crashlyticsTags);
        } catch (Exception e) {
            // Only Exception is caught here, not Throwable; the failure is logged in debug builds
            // and otherwise ignored.
            if (AppInfo.isDebugMode()) {
                Log.e("client_loginv2_data", "traceStepForCrashlytics, Exception:" + e.toString());
            }
        }
    }
}
