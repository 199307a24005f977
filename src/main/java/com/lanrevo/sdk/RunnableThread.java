/*
 * Collects device, display, locale, OS, carrier, network and advertising-ID attributes into one
 * string map and hands it to DeviceInformation.SetParams in a single pass of run(). The Context
 * given to the constructor is the one every lookup uses. Each value passes through addString, so
 * every key is present in the map, and a missing value is stored as an empty string instead of
 * being left out.
 */
package com.lanrevo.sdk;

import android.content.Context;
import android.util.Log;

import com.privotix.unityplugin.device.DeviceUtil;
import com.privotix.unityplugin.device.Util;

import java.util.HashMap;
import java.util.Map;

public class RunnableThread implements Runnable {
    private Context mContext;

    public RunnableThread(Context context) {
        mContext = context;
    }

    public void run() {
        Log.d("DeviceInformation", "RunnableThread, run begin");

        DeviceUtil deviceUtil = new DeviceUtil(mContext);

        // The four keys mac_md5, android_id, idfa and idfv below are always written as empty
        // strings, so the map carries them whatever the device reports.
        HashMap<String, String> params = new HashMap<String, String>();

        // mac.
        addString(params, "mac_md5", "");

        // android id.
        addString(params, "android_id", "");

        // iOS idfa.
        addString(params, "idfa", "");

        // iOS idfv.
        addString(params, "idfv", "");

        // cpu type.
        addString(params, "cpu_type", deviceUtil.abi);

        // device manufacturer.
        addString(params, "device_manufacturer", deviceUtil.deviceManufacturer);

        // device name.
        addString(params, "device_name", deviceUtil.deviceName);

        // hardware name.
        addString(params, "hardware_name", deviceUtil.hardwareName);

        // device type.
        addString(params, "device_type", deviceUtil.deviceType);

        // display height.
        addString(params, "display_height", deviceUtil.displayHeight);

        // display width.
        addString(params, "display_width", deviceUtil.displayWidth);

        // screen density
        addString(params, "screen_density", deviceUtil.screenDensity);

        // screen format
        addString(params, "screen_format", deviceUtil.screenFormat);

        // Android screen size
        addString(params, "screen_size", deviceUtil.screenSize);

        // mcc.
        String mcc = Util.getMcc(mContext);
        addString(params, "mcc", mcc);

        // mnc.
        String mnc = Util.getMnc(mContext);
        addString(params, "mnc", mnc);

        // network type.
        long networkType = Util.getNetworkType(mContext);
        // Passed through addLong, so a negative type such as -1 is stored as "" rather than "-1".
        addLong(params, "network_type", networkType);

        // Country
        addString(params, "country", deviceUtil.country);

        // Language
        addString(params, "language", deviceUtil.language);

        // os build
        addString(params, "os_build", deviceUtil.buildName);

        // os name
        addString(params, "os_name", deviceUtil.osName);

        // os version
        addString(params, "os_version", deviceUtil.osVersion);

        // reload
        deviceUtil.reloadPlayIds(mContext);

        // gps adid
        addString(params, "gps_adid", deviceUtil.playAdId);

        // Runs only after every key has been added, including gps_adid, which is read after
        // reloadPlayIds has refreshed it.
        DeviceInformation.SetParams(params);

        Log.d("DeviceInformation", "RunnableThread, run end");
    }

    /**
     * A null value becomes "", so a missing mcc, for example, is stored as "mcc" mapped to "" and
     * the key is still present.
     */
    private void addString(Map<String, String> params, String key, String value) {
        try {
            if (value == null) {
                params.put(key, "");
            } else {
                params.put(key, value);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Encodes true as "1", false as "0" and null as "", reusing addLong and addString for the
     * storage.
     */
    private void addBoolean(Map<String, String> params, String key, Boolean value) {
        if (value == null) {
            addString(params, key, "");
        } else {
            long longValue = value ? 1 : 0;
            addLong(params, key, longValue);
        }
    }

    /**
     * Negative numbers count as absent: -1 gives "", 0 gives "0", and 42 gives "42".
     */
    private void addLong(Map<String, String> params, String key, long value) {
        if (value < 0) {
            addString(params, key, "");
        } else {
            addString(params, key, Long.toString(value));
        }
    }
}
