package com.lanrevo.sdk;

import java.util.HashMap;

/**
 * Holds the device parameters that RunnableThread gathers. They are set once, as a whole map, so a
 * reader sees either nothing (not finished) or every key.
 */
public class DeviceInformation {
    private static volatile HashMap<String, String> mParams = null;

    public static void SetParams(HashMap<String, String> params) {
        mParams = params;
    }

    public static boolean IsFinished() {
        return mParams != null;
    }

    /**
     * An unknown key, or a call before the parameters are set, gives an empty string.
     */
    public static String GetParams(String key) {
        HashMap<String, String> params = mParams;
        if (params == null) {
            return "";
        }
        String value = params.get(key);
        return (value == null) ? "" : value;
    }
}
