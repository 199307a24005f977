/*
 * Works out which Unity scripting backend and CPU architecture the app is running with, then
 * checks that the unpacked game package on disk is complete before Unity starts. init tries to
 * load the il2cpp library and query the native layer, and picks RepackIL2CPP, IL2CPP or Mono by
 * how far that gets. The getters call init only while their cached field is unset. canStartUnity
 * runs a fixed chain of file and preference checks under the persistent data path and, when asked,
 * wipes the unpacked files through deleteExtractorFileAndFolders and deleteExtractFolders.
 * setPersistentAssetsDataPath and init must run first, because every path and preference call
 * reads the static fields they set.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 与 Unity 引擎交互的配置类
 *
 * 职责：
 * 1. 管理脚本后端配置 (IL2CPP / Mono / RepackIL2CPP)
 * 2. CPU 架构检测
 * 3. 逻辑包完整性检查 (canStartUnity)
 * 4. MD5 XML、元数据和逻辑库的存在性校验
 * 5. 解压文件和逻辑文件清理 (deleteExtractorFileAndFolders / deleteExtractFolders)
 */
public class UnityConfig {
	/**
	 * Default log tag. canStartUnity and both delete methods use it whenever their tag argument is
	 * null.
	 */
	private static final String TAG = "MobaGame-UnityConfig";

	// 是否开启复制或者移动逻辑
	private static final boolean mIsCopyOrMoveLogic = false;

	// IL2CPP 版本配置
	private static int mCPUArchitecture = 0;    // CPU 架构: 0=未知
	/**
	 * Set only when the native version query succeeds, so under IL2CPP and Mono it stays 0. That
	 * makes init's already-initialised test fail, and detection runs again on each call.
	 */
	private static int mRepackIL2CPPVersion = 0; // IL2CPP 版本: 0=未知

	/**
	 * Empty until init runs. canStartUnity only gets past its first check when this holds the
	 * RepackIL2CPP constant that init assigns.
	 */
	private static String mScriptingBackend = "";

	/**
	 * These three constants are the only values init ever stores in mScriptingBackend.
	 */
	public static final String kScriptingBackendMono = "Mono";
	public static final String kScriptingBackendIL2CPP = "IL2CPP";
	public static final String kScriptingBackendRepackIL2CPP = "RepackIL2CPP";

	/**
	 * Stored by init and read by canStartUnity and the delete methods for shared preferences and
	 * for the DynamicSOLoader, so init has to run before them.
	 */
	private static Activity mActivity;

    // App PersistentDataPath
    private static String mPersistentAssetsDataPath = "";
    // ExtractorPath
    private static String mExtractorPath = "";

    /**
     * Makes the base path end in a slash and builds the extractor path from it; for example
     * "/files" becomes "/files/", with extractor path "/files/_extractor_". A null argument stays
     * null, and Java string concatenation then gives the extractor path "null_extractor_".
     */
    public static void setPersistentAssetsDataPath(String persistentAssetsDataPath) {
        mPersistentAssetsDataPath = persistentAssetsDataPath;
        if (mPersistentAssetsDataPath != null && !mPersistentAssetsDataPath.endsWith("/")) {
            mPersistentAssetsDataPath += "/";
        }
        mExtractorPath = mPersistentAssetsDataPath + "_extractor_";
    }

    /**
     * Caches the activity, then returns at once only when architecture, backend and repack version
     * are all known. Otherwise it picks the backend by how far native setup gets: Mono if loading
     * il2cpp throws, IL2CPP if it loads but either native query throws, and RepackIL2CPP if both
     * queries succeed. If the architecture is still unknown afterwards, it falls back to
     * CPUArch.get.
     */
    public static void init(final Activity activity) {
        // Replaced on every call, even when the early return below is taken, so the newest
        // caller's activity is always the one used later.
        mActivity = activity;

        // 已初始化
        if (mCPUArchitecture != CPUArch.kUnknown &&
                mScriptingBackend != null &&
                !mScriptingBackend.isEmpty() &&
                mRepackIL2CPPVersion != 0) {
            return;
        }

        try {
            // If this throws, the outer handler catches it, and that failure alone is what marks
            // the backend as Mono.
            System.loadLibrary("il2cpp");

            try {
                // Queried before the version, so when only the version query throws, the
                // architecture is kept and the backend becomes IL2CPP.
                mCPUArchitecture = DeviceEnvironment.NativeGetCPUArchitecture();
                mRepackIL2CPPVersion = DeviceEnvironment.NativeGetIL2CPPVersion();

                mScriptingBackend = kScriptingBackendRepackIL2CPP;
            } catch (Throwable e) {
                mScriptingBackend = kScriptingBackendIL2CPP;
            }
        } catch (Throwable e) {
            mScriptingBackend = kScriptingBackendMono;
        }

        // Still unknown when a native query threw or returned kUnknown, so the Java-side detection
        // fills it in.
        if (mCPUArchitecture == CPUArch.kUnknown) {
            mCPUArchitecture = CPUArch.get(activity);
        }

        return;
    }

    /**
     * Runs init only while the architecture is kUnknown, and that call also replaces the stored
     * activity.
     */
    public static int getCPUArchitecture(Activity activity) {
        if (mCPUArchitecture != CPUArch.kUnknown) {
            return mCPUArchitecture;
        }
        init(activity);
        return mCPUArchitecture;
    }

    /**
     * Before init this field is empty, so the first call runs the backend detection.
     */
    public static String getScriptingBackend(Activity activity) {
        if (mScriptingBackend != null &&
                !mScriptingBackend.isEmpty()) {
            return mScriptingBackend;
        }
        init(activity);
        return mScriptingBackend;
    }

    /**
     * Under IL2CPP and Mono this value stays 0, so every call runs init again and still returns 0.
     */
    public static int getRepackIL2CPPVersion(Activity activity) {
        if (mRepackIL2CPPVersion != 0) {
            return mRepackIL2CPPVersion;
        }
        init(activity);
        return mRepackIL2CPPVersion;
    }

    /**
     * Returns false only when the native call answers 1. Any other answer gives true, and so does
     * a Throwable from the call, such as UnsatisfiedLinkError when the native method cannot be
     * resolved.
     */
    public static boolean isCopyOrMoveLogic() {
        boolean isCopyOrMoveLogic = true;
        try {
            isCopyOrMoveLogic = nativeSupportMoveLogic() != 1;
            return isCopyOrMoveLogic;
        } catch (Throwable e) {
            if (AppInfo.isDebugMode()) {
                Log.e(TAG, "isCopyOrMoveLogic, Throwable: " + e.toString());
            }
        }
        return isCopyOrMoveLogic;
    }

    /**
     * Runs the checks in a fixed order, stops at the first failure and returns a short reason;
     * failures after the resource check are also logged and reported through
     * SDKReportClientBridge. An empty result can mean four things: every check passed, the backend
     * is not RepackIL2CPP, the compressed resource is missing, or a Throwable was caught. With
     * clearExtractFile true, each failing branch first wipes the unpacked files, using the reason
     * as the delete label.
     */
    public static String canStartUnity(String tag, String from, boolean clearExtractFile) {
        if (tag == null) {
            tag = TAG;
        }

        if (from == null) {
            from = "null";
        }

        // Final copies of the normalised arguments. Every log line, report and delete label below
        // uses them.
        final String checkResource = tag;
        final String checkLabel = from;
        final boolean isClearExtractFile = clearExtractFile;

        try {
            if (AppInfo.isDebugMode()) {
                Log.d(checkResource, "canStartUnity" + ", from: " + checkLabel + ", CheckScriptingBackend" + "...");
            }

            // Any backend other than RepackIL2CPP, including the empty value before init, skips
            // every package check and returns empty. When a wipe is requested, the backend name is
            // used as its label.
            if (mScriptingBackend != kScriptingBackendRepackIL2CPP) {
                if (isClearExtractFile) {
                    deleteExtractorFileAndFolders(checkResource, mScriptingBackend);
                }

                return "";
            }

            if (AppInfo.isDebugMode()) {
                Log.d(checkResource, "canStartUnity" + ", from: " + checkLabel + ", CheckResources" + "...");
            }

            // A missing compressed resource also returns empty instead of a reason, and it is
            // neither logged as a warning nor reported.
            if (!FileUtile.IsFileExist(Utile.Z7RESOURCE_NAME)) {
                if (isClearExtractFile) {
                    deleteExtractorFileAndFolders(checkResource, Utile.Z7RESOURCE_NAME);
                }

                return "";
            }

            boolean isExistExtractor = false;
            if (AppInfo.isDebugMode()) {
                Log.d(checkResource, "canStartUnity" + ", from: " + checkLabel + ", CheckExtractor" + "...");
            }

            // The extractor path is the base path plus "_extractor_", set by
            // setPersistentAssetsDataPath. Its absence is the first failure that returns a
            // non-empty reason.
            File file = new File(mExtractorPath);
            isExistExtractor = file.exists();
            if (!isExistExtractor) {
                String retString = checkResource + ", " + "canStartUnity" + ", from: " + checkLabel + ", not exists: " + mExtractorPath;
                Log.w(checkResource, retString);
                SDKReportClientBridge.SendError(retString);

                if (isClearExtractFile) {
                    deleteExtractorFileAndFolders(checkResource, "_extractor_");
                }

                return "not exists _extractor_";
            }

            if (AppInfo.isDebugMode()) {
                Log.d(checkResource, "canStartUnity" + ", from: " + checkLabel + ", CheckRealversion" + "...");
            }

            // realversion.xml is looked up under the version/android folder of the base path, the
            // same version folder deleteExtractFolders removes.
            file = new File(mPersistentAssetsDataPath + "version/android/realversion.xml");
            if (!file.exists()) {
                String retString = checkResource + ", " + "canStartUnity" + ", from: " + checkLabel + ", not exists: realversion";
                Log.w(checkResource, retString);
                SDKReportClientBridge.SendError(retString);

                if (isClearExtractFile) {
                    deleteExtractorFileAndFolders(checkResource, "realversion");
                }

                return "not exists realversion";
            }

            if (AppInfo.isDebugMode()) {
                Log.d(checkResource, "canStartUnity" + ", from: " + checkLabel + ", CheckOverrideInstall" + "...");
            }

            final String kCurrentOverrideInstallCode = "OverrideInstall";
            // checkOverrideInstall is called with false. When it reports an override install, the
            // wipe also stores the "OverrideInstall" marker under __CheckOverrideInstall__ in
            // shared preferences.
            if (AppInfo.checkOverrideInstall(mActivity, false)) {
                String retString = checkResource + ", " + "canStartUnity" + ", from: " + checkLabel + ", " + kCurrentOverrideInstallCode;
                Log.w(checkResource, retString);
                SDKReportClientBridge.SendError(retString);

                if (isClearExtractFile) {
                    deleteExtractorFileAndFolders(checkResource, kCurrentOverrideInstallCode);
                    Utile.SetSharedPreferences(mActivity, "__CheckOverrideInstall__", kCurrentOverrideInstallCode, true);
                }
                return kCurrentOverrideInstallCode;
            }

            if (AppInfo.isDebugMode()) {
                Log.d(checkResource, "canStartUnity" + ", from: " + checkLabel + ", CheckOverridePlatform" + "...");
            }

            final String kCheckCopyPlatform = "__LastCopyPlatform__";
            // Compares the platform folder recorded under __LastCopyPlatform__ with the one
            // DynamicSOLoader reports now, ignoring case; a null or empty record skips this check.
            // For example, a stored "y/" against a current "x/" yields "OverridePlatform(x_y)":
            // slashes are removed and the current folder comes first.
            String lastCopyPlatform = Utile.GetSharedPreferences(mActivity, kCheckCopyPlatform, "");
            if (lastCopyPlatform != null && !lastCopyPlatform.isEmpty()) {
                final String checkCopyPlatform = DynamicSOLoader.getInstance().getPlatformFolderName();
                if (!lastCopyPlatform.equalsIgnoreCase(checkCopyPlatform)) {
                    final String kCurrentOverrideInstallCodePlatform = "OverridePlatform(" + checkCopyPlatform.replace("/", "") + "_" + lastCopyPlatform.replace("/", "") + ")";
                    String retString = checkResource + ", " + "canStartUnity" + ", from: " + checkLabel + ", " + kCurrentOverrideInstallCodePlatform;
                    Log.w(checkResource, retString);
                    SDKReportClientBridge.SendError(retString);

                    if (isClearExtractFile) {
                        // The record is cleared before the wipe, so later runs skip this check
                        // until a new platform is stored. The same override marker as the install
                        // check is then written.
                        Utile.SetSharedPreferences(mActivity, kCheckCopyPlatform, "", true);
                        deleteExtractorFileAndFolders(checkResource, kCurrentOverrideInstallCodePlatform);
                        Utile.SetSharedPreferences(mActivity, "__CheckOverrideInstall__", kCurrentOverrideInstallCode, true);
                    }
                    return kCurrentOverrideInstallCodePlatform;
                }
            }

            if (AppInfo.isDebugMode()) {
                Log.d(checkResource, "canStartUnity" + ", from: " + checkLabel + ", CheckMD5XML" + "...");
            }

            String kCurrentError = "";

            // With split libraries, both XMLs must be present. Otherwise BinaryPatchMD5.xml must
            // be present and SplitLibMD5.xml must be absent; for example, a non-split build whose
            // folder still holds SplitLibMD5.xml fails with "can not exists SplitLibMD5.xml".
            List<String> checkMD5XMLList = new ArrayList<String>();
            checkMD5XMLList.add("BinaryPatchMD5.xml");
            checkMD5XMLList.add("SplitLibMD5.xml");
            for (int j = 0; j < checkMD5XMLList.size(); j++) {
                // Reset for each entry so that the test below only sees the current file's result.
                kCurrentError = "";

                String md5XMLName = checkMD5XMLList.get(j);
                if (AppInfo.isSOSplit()) {
                    file = new File(mPersistentAssetsDataPath + "Document/android/" + md5XMLName);
                    if (!file.exists()) {
                        kCurrentError = "not exists " + md5XMLName;
                    }
                } else {
                    if (md5XMLName.equalsIgnoreCase("BinaryPatchMD5.xml")) {
                        file = new File(mPersistentAssetsDataPath + "Document/android/" + md5XMLName);
                        if (!file.exists()) {
                            kCurrentError = "not exists " + md5XMLName;
                        }
                    } else {
                        file = new File(mPersistentAssetsDataPath + "Document/android/" + md5XMLName);
                        if (file.exists()) {
                            kCurrentError = "can not exists " + md5XMLName;
                        }
                    }
                }

                if (kCurrentError != null && !kCurrentError.isEmpty()) {
                    String retString = checkResource + ", " + "canStartUnity" + ", from: " + checkLabel + ", " + kCurrentError;
                    Log.w(checkResource, retString);
                    SDKReportClientBridge.SendError(retString);

                    if (isClearExtractFile) {
                        deleteExtractorFileAndFolders(checkResource, kCurrentError);
                    }
                    return kCurrentError;
                }
            }

            if (AppInfo.isDebugMode()) {
                Log.d(checkResource, "canStartUnity" + ", from: " + checkLabel + ", CheckMetadata" + "...");
            }

            // Each metadata file is looked for in UnityData first, then in UnityData_NEW. Split
            // builds need all three files in either folder; non-split builds need
            // global-metadata.dat and fail if either of the other two turns up in either folder.
            List<String> checkMetadataList = new ArrayList<String>();
            checkMetadataList.add("global-metadata.dat");
            checkMetadataList.add("global-first-metadata.dat");
            checkMetadataList.add("global-csharp-metadata.dat");

            for (int j = 0; j < checkMetadataList.size(); j++) {
                kCurrentError = "";
                String metaDataName = checkMetadataList.get(j);
                if (AppInfo.isSOSplit()) {
                    file = new File(mPersistentAssetsDataPath + "UnityData/Managed/Metadata/" + metaDataName);
                    boolean isExistsMetaData = file.exists();
                    if (!isExistsMetaData) {
                        // The fallback folder is tried only when the first lookup misses, so a
                        // file in either folder counts as present.
                        file = new File(mPersistentAssetsDataPath + "UnityData_NEW/Managed/Metadata/" + metaDataName);
                        isExistsMetaData = file.exists();
                    }

                    if (!isExistsMetaData) {
                        kCurrentError = "not exists " + metaDataName;
                    }
                } else {
                    if (metaDataName.equalsIgnoreCase("global-metadata.dat")) {
                        file = new File(mPersistentAssetsDataPath + "UnityData/Managed/Metadata/" + metaDataName);
                        boolean isExistsMetaData = file.exists();
                        if (!isExistsMetaData) {
                            file = new File(mPersistentAssetsDataPath + "UnityData_NEW/Managed/Metadata/" + metaDataName);
                            isExistsMetaData = file.exists();
                        }

                        if (!isExistsMetaData) {
                            kCurrentError = "not exists " + metaDataName;
                        }
                    } else {
                        file = new File(mPersistentAssetsDataPath + "UnityData/Managed/Metadata/" + metaDataName);
                        boolean isExistsMetaData = file.exists();
                        if (!isExistsMetaData) {
                            file = new File(mPersistentAssetsDataPath + "UnityData_NEW/Managed/Metadata/" + metaDataName);
                            isExistsMetaData = file.exists();
                        }

                        if (isExistsMetaData) {
                            kCurrentError = "can not exists " + metaDataName;
                        }
                    }
                }

                if (kCurrentError != null && !kCurrentError.isEmpty()) {
                    String retString = checkResource + ", " + "canStartUnity" + ", from: " + checkLabel + ", " + kCurrentError;
                    Log.w(checkResource, retString);
                    SDKReportClientBridge.SendError(retString);

                    if (isClearExtractFile) {
                        deleteExtractorFileAndFolders(checkResource, kCurrentError);
                    }
                    return kCurrentError;
                }
            }

            if (AppInfo.isDebugMode()) {
                Log.d(checkResource, "canStartUnity" + ", from: " + checkLabel + ", CheckLogic" + "...");
            }

            // Each library is looked up at DynamicSOLoader's dynamic path, then at its applib
            // path. Split builds need liblogic, libfirst and libcsharp; non-split builds need
            // liblogic and must have neither of the other two at either path.
            List<String> checkLogicList = new ArrayList<String>();
            checkLogicList.add("liblogic");
            checkLogicList.add("libfirst");
            checkLogicList.add("libcsharp");

            for (int j = 0; j < checkLogicList.size(); j++) {
                kCurrentError = "";

                String soName = checkLogicList.get(j);
                if (AppInfo.isSOSplit()) {
                    boolean isExistsLibfile = DynamicSOLoader.IsFileExists(DynamicSOLoader.getInstance().getDynamicFilePath(soName));
                    if (!isExistsLibfile) {
                        isExistsLibfile = DynamicSOLoader.IsFileExists(DynamicSOLoader.getInstance().getApplibFilePath(soName));
                    }

                    if (!isExistsLibfile) {
                        kCurrentError = "not exists " + soName;
                    }
                } else {
                    if (soName.equalsIgnoreCase("liblogic")) {
                        boolean isExistsLibfile = DynamicSOLoader.IsFileExists(DynamicSOLoader.getInstance().getDynamicFilePath(soName));
                        if (!isExistsLibfile) {
                            isExistsLibfile = DynamicSOLoader.IsFileExists(DynamicSOLoader.getInstance().getApplibFilePath(soName));
                        }

                        if (!isExistsLibfile) {
                            kCurrentError = "not exists " + soName;
                        }
                    } else {
                        boolean isExistsLibfile = DynamicSOLoader.IsFileExists(DynamicSOLoader.getInstance().getDynamicFilePath(soName));
                        if (isExistsLibfile) {
                            kCurrentError = "can not exists " + soName;
                        } else {
                            // The applib path is checked only when the dynamic path has no file,
                            // because a hit at either path gives the same error.
                            isExistsLibfile = DynamicSOLoader.IsFileExists(DynamicSOLoader.getInstance().getApplibFilePath(soName));
                            if (isExistsLibfile) {
                                kCurrentError = "can not exists " + soName;
                            }
                        }
                    }
                }

                if (kCurrentError != null && !kCurrentError.isEmpty()) {
                    String retString = checkResource + ", " + "canStartUnity" + ", from: " + checkLabel + ", " + kCurrentError;
                    Log.w(checkResource, retString);
                    SDKReportClientBridge.SendError(retString);

                    if (isClearExtractFile) {
                        deleteExtractorFileAndFolders(checkResource, kCurrentError);
                    }
                    return kCurrentError;
                }
            }
        } catch (Throwable e) {
            // A Throwable from any check is logged and reported, but nothing is wiped, and the
            // method still falls through to return empty.
            String retString = checkResource + ", " + "canStartUnity" + ", from: " + checkLabel + ", Throwable: " + e.toString();
            Log.e(checkResource, retString);
            SDKReportClientBridge.SendError(retString);
        }
        return "";
    }

    /**
     * Removes the extractor path in up to ten attempts, then always runs deleteExtractFolders and
     * clears __New_Logic_Dir__, whether or not the attempts succeeded. A null tag or from is
     * replaced by the class tag or by "null".
     */
    public static void deleteExtractorFileAndFolders(String tag, String from) {
        if (tag == null) {
            tag = TAG;
        }

        if (from == null) {
            from = "null";
        }

        final String deleteResource = tag;
        final String deleteLabel = from;

        // The loop breaks only after a successful delete. When the path is already gone, each pass
        // does nothing, so all ten passes run through.
        for (int count = 0; count < 10; count++) {
            try {
                File deleteFile = new File(mExtractorPath);
                if (deleteFile.exists()) {
                    // 先重命名再删除, 重命名失败则直接删除自身
                    File renameFile = new File(mExtractorPath + "_temp");
                    boolean isDeleteSuccess;
                    int isRenameSuccess;
                    // The path is first renamed to a "_temp" sibling, which is then deleted, so
                    // after a successful rename the original name is free whatever the delete
                    // does. If the rename fails, the original is deleted in place; the reported
                    // flag is 1 for the renamed case and 0 otherwise.
                    if (deleteFile.renameTo(renameFile)) {
                        isDeleteSuccess = renameFile.delete();
                        isRenameSuccess = 1;
                    } else { // 不成功删除自身
                        isDeleteSuccess = deleteFile.delete();
                        isRenameSuccess = 0;
                    }

                    if (isDeleteSuccess) {
                        break;
                    } else {
                        // Each failed pass is reported separately, so a path that never goes away
                        // produces ten reports.
                        String retString = deleteResource + ", " + "deleteExtractorFileAndFolders" + ", by: " + deleteLabel + ", failed from rename: " + isRenameSuccess;
                        Log.e(deleteResource, retString);
                        SDKReportClientBridge.SendError(retString);
                    }
                }
            } catch (Throwable e) {
                String retString = deleteResource + ", " + "deleteExtractorFileAndFolders" + ", by: " + deleteLabel + ", Throwable: " + e.toString();
                Log.e(deleteResource, retString);
                SDKReportClientBridge.SendError(retString);
            }
        }

        // Passes the normalised label, so the nested call logs the same from value, never null.
        deleteExtractFolders(deleteResource, from);

        Utile.SetSharedPreferences(mActivity, "__New_Logic_Dir__", "", true);
    }

    /**
     * Deletes the per-ABI liblogic.bytes files and both MD5 XMLs, then the comlibs, UnityData,
     * UnityData_NEW and version folders, then has DynamicSOLoader clean up its applibs. Each call
     * is labelled tag-deleteExtractFolders-from. All steps share one try, so a Throwable skips
     * every step after it.
     */
    public static void deleteExtractFolders(String tag, String from) {
        if (tag == null) {
            tag = TAG;
        }

        if (from == null) {
            from = "null";
        }

        final String deleteResource = tag;
        final String deleteLabel = from;

        try {
            Utile.tryDeleteFile(deleteResource + "-" + "deleteExtractFolders" + "-" + deleteLabel, mPersistentAssetsDataPath + "comlibs/armeabi-v7a/liblogic.bytes");
            Utile.tryDeleteFile(deleteResource + "-" + "deleteExtractFolders" + "-" + deleteLabel, mPersistentAssetsDataPath + "comlibs/arm64-v8a/liblogic.bytes");
            Utile.tryDeleteFile(deleteResource + "-" + "deleteExtractFolders" + "-" + deleteLabel, mPersistentAssetsDataPath + "comlibs/x86/liblogic.bytes");

            Utile.tryDeleteFile(deleteResource + "-" + "deleteExtractFolders" + "-" + deleteLabel, mPersistentAssetsDataPath + "Document/android/BinaryPatchMD5.xml");
            Utile.tryDeleteFile(deleteResource + "-" + "deleteExtractFolders" + "-" + deleteLabel, mPersistentAssetsDataPath + "Document/android/SplitLibMD5.xml");

            Utile.tryDeleteDirectory(deleteResource + "-" + "deleteExtractFolders" + "-" + deleteLabel, mPersistentAssetsDataPath + "comlibs/");
            Utile.tryDeleteDirectory(deleteResource + "-" + "deleteExtractFolders" + "-" + deleteLabel, mPersistentAssetsDataPath + "UnityData/");
            Utile.tryDeleteDirectory(deleteResource + "-" + "deleteExtractFolders" + "-" + deleteLabel, mPersistentAssetsDataPath + "UnityData_NEW/");
            Utile.tryDeleteDirectory(deleteResource + "-" + "deleteExtractFolders" + "-" + deleteLabel, mPersistentAssetsDataPath + "version/");

            // The loader is handed the activity cached by init before its cleanup runs.
            DynamicSOLoader.getInstance().setActivity(mActivity);
            DynamicSOLoader.getInstance().cleanupAllApplibs(deleteResource + "-" + "deleteExtractFolders" + "-" + deleteLabel);
        } catch (Throwable e) {
            // The report gets the tag prefixed, while the log line carries the tag as its log tag
            // instead.
            String retString = "deleteExtractFolders" + ", by: " + deleteLabel + ", Throwable: " + e.toString();
            Log.e(deleteResource, retString);
            SDKReportClientBridge.SendError(deleteResource + ", " + retString);
        }
    }

    /*
     * glue code
     */
    private native static int nativeSupportMoveLogic();
}
