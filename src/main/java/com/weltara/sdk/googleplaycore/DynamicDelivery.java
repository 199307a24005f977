/*
 * Drives on-demand installation of Play feature modules and reports progress to per-module
 * listeners. init must run first: it creates the SplitInstallManager once and registers a single
 * state listener; without it the other calls do nothing or return defaults, and startInstall fails
 * at once with API_NOT_AVAILABLE. Three maps keyed by module name share the bookkeeping: the
 * listener waiting for a module, the session id that cancelInstall needs, and the latest session
 * state, which the confirmation dialog and getInstallState read. fini unregisters the listener and
 * clears all three, after which init can run again.
 */
package com.weltara.sdk.googleplaycore;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.splitinstall.SplitInstallException;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallErrorCode;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;

/**
 * Dynamic feature modules through Play's SplitInstallManager. The install of a module reports to
 * its InstallListener: the start request's task (success or failure with the error code's name),
 * each session state, and the end of the session (installed, failed or canceled).
 */
public final class DynamicDelivery {
    private static final String TAG = "DynamicDelivery";
    /**
     * Request code handed to Play with the confirmation dialog; the activity's onActivityResult
     * receives it with the user's answer.
     */
    private static final int CONFIRMATION_REQUEST_CODE = 0x6464;

    private static boolean mDebug = false;
    private static DynamicDelivery mInstance = null;

    public interface InstallListener {
        void onTaskSuccess(String moduleName);

        void onTaskFailure(String moduleName, String errorCodeName);

        void onStateUpdate(String moduleName, HashMap<String, String> additionalInfo);

        void onResult(String moduleName, boolean canceled);
    }

    /**
     * Told when an installed module has changed the app's code and resources.
     */
    public interface AppChangeListener {
        void onAppChanged(String moduleName);
    }

    private SplitInstallManager mManager = null;
    private AppChangeListener mAppChangeListener = null;
    /**
     * A module's listener stays here from startInstall until a terminal status, a failed request
     * or session 0; a second startInstall for the same module replaces it.
     */
    private final HashMap<String, InstallListener> mListeners = new HashMap<String, InstallListener>();
    private final HashMap<String, Integer> mSessionIds = new HashMap<String, Integer>();
    /**
     * Last state seen for every module named in any session, whether listened to or not; entries
     * are not removed at terminal status, only by fini.
     */
    private final HashMap<String, SplitInstallSessionState> mStates = new HashMap<String, SplitInstallSessionState>();

    private final SplitInstallStateUpdatedListener mStateListener = new SplitInstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(SplitInstallSessionState state) {
            // One session can cover several modules, so each listed module gets its own callbacks
            // with the same state.
            for (String moduleName : state.moduleNames()) {
                mStates.put(moduleName, state);
                InstallListener listener = mListeners.get(moduleName);
                // A module without a listener, e.g. after a terminal status removed it, is still
                // recorded in mStates above.
                if (listener == null) {
                    continue;
                }
                listener.onStateUpdate(moduleName, stateInfo(moduleName, state));

                int status = state.status();
                // onAppChanged comes after onStateUpdate and before onResult for the same
                // INSTALLED state.
                if (status == SplitInstallSessionStatus.INSTALLED && mAppChangeListener != null) {
                    mAppChangeListener.onAppChanged(moduleName);
                }
                if (state.hasTerminalStatus()) {
                    // Removed before onResult, so a listener that calls startInstall for the same
                    // module from onResult keeps its new registration.
                    mListeners.remove(moduleName);
                    mSessionIds.remove(moduleName);
                    listener.onResult(moduleName, status == SplitInstallSessionStatus.CANCELED);
                }
            }
        }
    };

    public static void setDebug(boolean debug) {
        mDebug = debug;
    }

    /**
     * Modules are delivered by the Play Store app; without it nothing can be installed.
     */
    public static boolean isAvailable() {
        try {
            // getPackageInfo throws when the Play Store package is not installed; a null current
            // activity also ends in the catch.
            UnityPlayer.currentActivity.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (Throwable e) {
            if (mDebug) {
                Log.d(TAG, "isAvailable, Throwable: " + e.toString());
            }
            return false;
        }
    }

    public static synchronized DynamicDelivery getInstance() {
        if (mInstance == null) {
            mInstance = new DynamicDelivery();
        }
        return mInstance;
    }

    public void init(Activity activity) {
        // A second init is ignored, so the state listener is registered only once.
        if (mManager != null) {
            return;
        }
        mManager = SplitInstallManagerFactory.create(activity.getApplicationContext());
        mManager.registerListener(mStateListener);
    }

    public void fini() {
        if (mManager != null) {
            mManager.unregisterListener(mStateListener);
            mManager = null;
        }
        mListeners.clear();
        mSessionIds.clear();
        mStates.clear();
    }

    public boolean isInstalled(String moduleName) {
        // False before init, after fini, or when Play does not list the module as installed.
        return mManager != null && mManager.getInstalledModules().contains(moduleName);
    }

    public void startInstall(final String moduleName, final InstallListener listener) {
        if (mManager == null) {
            Log.e(TAG, "startInstall, not initialized, module: " + moduleName);
            // Reported synchronously and the listener is not stored, so no onResult follows.
            listener.onTaskFailure(moduleName, constantName(SplitInstallErrorCode.class, SplitInstallErrorCode.API_NOT_AVAILABLE));
            return;
        }
        // Stored before the request is sent, so the listener is already in place for the first
        // state update.
        mListeners.put(moduleName, listener);

        SplitInstallRequest request = SplitInstallRequest.newBuilder().addModule(moduleName).build();
        mManager.startInstall(request).addOnSuccessListener(new OnSuccessListener<Integer>() {
            @Override
            public void onSuccess(Integer sessionId) {
                if (mDebug) {
                    Log.d(TAG, "startInstall, module: " + moduleName + ", sessionId: " + sessionId);
                }
                mSessionIds.put(moduleName, sessionId);
                listener.onTaskSuccess(moduleName);
                // Session 0: the module is installed already, no state will follow.
                if (sessionId == 0) {
                    mListeners.remove(moduleName);
                    listener.onResult(moduleName, false);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Exceptions that are not SplitInstallException carry no error code and are
                // reported as INTERNAL_ERROR.
                int errorCode = (e instanceof SplitInstallException)
                        ? ((SplitInstallException) e).getErrorCode() : SplitInstallErrorCode.INTERNAL_ERROR;
                if (mDebug) {
                    Log.w(TAG, "startInstall, module: " + moduleName + ", Exception: " + e.toString());
                }
                // A failed request ends the install: the listener is dropped and gets
                // onTaskFailure but no onResult.
                mListeners.remove(moduleName);
                listener.onTaskFailure(moduleName, constantName(SplitInstallErrorCode.class, errorCode));
            }
        });
    }

    public void startConfirmationDialogForResult(Activity activity, String moduleName) {
        SplitInstallSessionState state = mStates.get(moduleName);
        // The dialog is shown only for the module's latest stored state, and only while that state
        // asks for user confirmation.
        if (mManager == null || state == null || state.status() != SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION) {
            Log.w(TAG, "startConfirmationDialogForResult, no confirmation asked, module: " + moduleName);
            return;
        }
        try {
            mManager.startConfirmationDialogForResult(state, activity, CONFIRMATION_REQUEST_CODE);
        } catch (Throwable e) {
            Log.e(TAG, "startConfirmationDialogForResult, Throwable: " + e.toString());
        }
    }

    public HashMap<String, String> getInstallState(String moduleName) {
        SplitInstallSessionState state = mStates.get(moduleName);
        if (state != null) {
            return stateInfo(moduleName, state);
        }
        // No state seen since init: a reduced map with only moduleName and status, INSTALLED if
        // Play lists the module, else UNKNOWN.
        HashMap<String, String> info = new HashMap<String, String>();
        info.put("moduleName", moduleName);
        info.put("status", constantName(SplitInstallSessionStatus.class, isInstalled(moduleName)
                ? SplitInstallSessionStatus.INSTALLED : SplitInstallSessionStatus.UNKNOWN));
        return info;
    }

    public void cancelInstall(String moduleName) {
        Integer sessionId = mSessionIds.get(moduleName);
        // Without a recorded session, i.e. before onSuccess or after a terminal status, the call
        // does nothing.
        if (mManager != null && sessionId != null) {
            mManager.cancelInstall(sessionId);
        }
    }

    public void deferredInstall(String moduleName) {
        if (mManager != null) {
            // Deferred requests register no InstallListener, so they produce no InstallListener
            // callbacks.
            mManager.deferredInstall(Collections.singletonList(moduleName));
        }
    }

    public void deferredUninstall(String moduleName) {
        if (mManager != null) {
            mManager.deferredUninstall(Collections.singletonList(moduleName));
        }
    }

    public void setAppChangeListener(AppChangeListener listener) {
        mAppChangeListener = listener;
    }

    private static HashMap<String, String> stateInfo(String moduleName, SplitInstallSessionState state) {
        HashMap<String, String> info = new HashMap<String, String>();
        info.put("moduleName", moduleName);
        // Every value is a string; status and errorCode are given by constant name through
        // constantName.
        info.put("sessionId", String.valueOf(state.sessionId()));
        info.put("status", constantName(SplitInstallSessionStatus.class, state.status()));
        info.put("errorCode", constantName(SplitInstallErrorCode.class, state.errorCode()));
        info.put("bytesDownloaded", String.valueOf(state.bytesDownloaded()));
        info.put("totalBytesToDownload", String.valueOf(state.totalBytesToDownload()));
        return info;
    }

    /**
     * The name of a status or error code, as the library's constants name it.
     */
    private static String constantName(Class<?> constants, int value) {
        // getFields returns public fields in no fixed order, so if two constants shared a value
        // either name could be returned; getInt with a null receiver reads static ints, and other
        // fields throw and are skipped.
        for (Field field : constants.getFields()) {
            try {
                if (field.getInt(null) == value) {
                    return field.getName();
                }
            } catch (Throwable e) {
                // not an int constant
            }
        }
        // With no matching constant the number itself is returned as text, e.g. 12345 gives
        // "12345".
        return String.valueOf(value);
    }
}
