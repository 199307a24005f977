/*
 * Static bridge that exposes DynamicDelivery's on-demand module installs to Unity. Most methods
 * forward to the DynamicDelivery singleton, while SetDebug and IsAvailable use its static calls.
 * StartInstall attaches a listener that relays success, failure, state updates and results to a
 * Unity GameObject through UnitySendMessage. The GameObject name and the debug flag are static
 * shared state: Init sets the name and SetDebug sets the flag, and the callbacks read both when
 * they fire. Until Init has stored a non-empty name, callbacks log at most and send nothing. Map
 * payloads are turned into JSON text by convertJson.
 */
package com.weltara.sdk.googleplaycore;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class DynamicDeliveryManager {
    private static final String TAG = "DynamicDeliveryManager";

    /**
     * Starts empty, and every listener callback returns before UnitySendMessage while it stays
     * empty.
     */
    private static String mGameObjectName = "";
    private static boolean mDebug = false;

    public static void SetDebug(final boolean debug) {
        mDebug = debug;

        // Also passes the flag to DynamicDelivery, so its logging follows the same setting.
        DynamicDelivery.setDebug(mDebug);
    }

    public static boolean IsAvailable() {
        return DynamicDelivery.isAvailable();
    }

    public static void Init(final Activity unityActivity, final String gameObjectName, final String parametersJson) {
        // A null name keeps the previous value. An empty string is accepted and turns off delivery
        // of callbacks to Unity.
        if (gameObjectName != null) {
            mGameObjectName = gameObjectName;
        }

        if (mDebug) {
            Log.d(TAG, "Init, gameObjectName: " + mGameObjectName + ", parametersJson: " + parametersJson);
        }

        DynamicDelivery.getInstance().init(unityActivity);
    }

    public static void Fini() {
        DynamicDelivery.getInstance().fini();
    }

    public static boolean IsInstalled(final String moduleName) {
        return DynamicDelivery.getInstance().isInstalled(moduleName);
    }

    public static void StartInstall(final String moduleName) {
        // The listener holds no copy of the name or flag and reads the static fields when called.
        // A later Init therefore redirects callbacks for installs that are already running.
        DynamicDelivery.getInstance().startInstall(moduleName, new DynamicDelivery.InstallListener() {
            @Override
            public void onTaskSuccess(String moduleName) {
                if (mDebug) {
                    Log.d(TAG, "onTaskSuccess, module: " + moduleName);
                }

                if (mGameObjectName == null || mGameObjectName.isEmpty()) {
                    return;
                }

                // The payload is the bare module name, not JSON.
                UnityPlayer.UnitySendMessage(mGameObjectName,
                        "OnDynamicDeliveryTaskSuccess", moduleName);
            }

            @Override
            public void onTaskFailure(String moduleName, String errorCodeName) {
                if (mDebug) {
                    Log.w(TAG, "onTaskFailure, module: " + moduleName);
                }

                if (mGameObjectName == null || mGameObjectName.isEmpty()) {
                    return;
                }

                // Unity receives only the module name on failure, so the GameObject cannot tell
                // failure causes apart from this message.
                UnityPlayer.UnitySendMessage(mGameObjectName,
                        "OnDynamicDeliveryTaskFailure", moduleName);
            }

            @Override
            public void onStateUpdate(String moduleName, HashMap<String, String> additionalInfo) {
                // Converted before the name check so that the debug log shows the payload even
                // when nothing is sent.
                String jsonParameters = convertJson(additionalInfo);

                if (mDebug) {
                    Log.d(TAG, "onStateUpdate, module: " + moduleName + ", parameters: " + jsonParameters);
                }

                if (mGameObjectName == null || mGameObjectName.isEmpty()) {
                    return;
                }

                UnityPlayer.UnitySendMessage(mGameObjectName,
                        "OnDynamicDeliveryStateUpdate", jsonParameters);
            }

            @Override
            public void onResult(String moduleName, boolean canceled) {
                if (mDebug) {
                    Log.d(TAG, "onResult, module: " + moduleName + ", canceled: " + canceled);
                }

                if (mGameObjectName == null || mGameObjectName.isEmpty()) {
                    return;
                }

                // Builds a two-key payload such as {"moduleName":"core","canceled":"false"}, where
                // canceled is the string "true" or "false", not a JSON boolean.
                HashMap<String, String> additionalInfo = new HashMap<String, String>();
                additionalInfo.put("moduleName", moduleName);
                additionalInfo.put("canceled", canceled ? "true" : "false");

                String jsonParameters = convertJson(additionalInfo);

                UnityPlayer.UnitySendMessage(mGameObjectName,
                        "OnDynamicDeliveryResult", jsonParameters);
            }
        });
    }

    public static void StartConfirmationDialogForResult(final Activity unityActivity, final String moduleName) {
        DynamicDelivery.getInstance().startConfirmationDialogForResult(unityActivity, moduleName);
    }

    public static String GetInstallState(final String moduleName) {
        // Returns the install state as JSON text, or "" if conversion throws.
        return convertJson(DynamicDelivery.getInstance().getInstallState(moduleName));
    }

    public static void CancelInstall(final String moduleName) {
        DynamicDelivery.getInstance().cancelInstall(moduleName);
    }

    public static void DeferredInstall(final String moduleName) {
        DynamicDelivery.getInstance().deferredInstall(moduleName);
    }

    public static void DeferredUninstall(final String moduleName) {
        DynamicDelivery.getInstance().deferredUninstall(moduleName);
    }

    /**
     * Catches every Throwable and returns "", so callers and Unity get an empty string instead of
     * an exception when serialization fails.
     */
    private static String convertJson(Map<String, String> additionalInfo) {
        String parametersJson = "";
        try {
            parametersJson = new JSONObject(additionalInfo).toString();
        } catch (Throwable ex) {
            if (mDebug) {
                Log.e(TAG, "convertJson, Throwable: " + ex.toString());
            }
        }

        return parametersJson;
    }

    private static void SetAppChangeListener(final DynamicDelivery.AppChangeListener listener) {
        DynamicDelivery.getInstance().setAppChangeListener(listener);
    }
}
