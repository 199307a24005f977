/*
 * Collects device, screen, locale and OS fields as public strings for reporting. The constructor
 * fills every field except playAdId from Build and from the given context's Configuration and
 * DisplayMetrics, so the values describe that context at construction and are never refreshed.
 * playAdId is set only by reloadPlayIds and stays null until it succeeds.
 */
package com.privotix.unityplugin.device;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Device fields read once at construction; the advertising id is read by reloadPlayIds.
 */
public class DeviceUtil {
    public String abi;
    public String deviceManufacturer;
    public String deviceName;
    public String hardwareName;
    public String deviceType;
    public String displayHeight;
    public String displayWidth;
    public String screenDensity;
    public String screenFormat;
    public String screenSize;
    public String country;
    public String language;
    public String buildName;
    public String osName;
    public String osVersion;
    public String playAdId;

    public DeviceUtil(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        Locale locale = configuration.locale;
        int screenLayout = configuration.screenLayout;

        // The first listed ABI is the device's preferred one; an empty array gives "".
        abi = (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) ? Build.SUPPORTED_ABIS[0] : "";
        deviceManufacturer = Build.MANUFACTURER;
        deviceName = Build.MODEL;
        hardwareName = Build.DISPLAY;
        buildName = Build.ID;
        osName = "android";
        osVersion = Build.VERSION.RELEASE;
        country = locale.getCountry();
        language = locale.getLanguage();
        // Pixels of the context's current display metrics, so width and height follow the
        // orientation at construction time.
        displayWidth = String.valueOf(displayMetrics.widthPixels);
        displayHeight = String.valueOf(displayMetrics.heightPixels);

        // e.g. SCREENLAYOUT_SIZE_LARGE gives "large" and the "tablet" type
        switch (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL: screenSize = "small"; break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL: screenSize = "normal"; break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE: screenSize = "large"; break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE: screenSize = "xlarge"; break;
            default: screenSize = null; break;
        }
        // A small, normal or undefined size counts as phone; an undefined size also leaves
        // screenSize null.
        deviceType = ("large".equals(screenSize) || "xlarge".equals(screenSize)) ? "tablet" : "phone";

        switch (screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) {
            case Configuration.SCREENLAYOUT_LONG_YES: screenFormat = "long"; break;
            case Configuration.SCREENLAYOUT_LONG_NO: screenFormat = "normal"; break;
            // Undefined long-ness leaves screenFormat null.
            default: screenFormat = null; break;
        }

        int density = displayMetrics.densityDpi;
        if (density == 0) {
            screenDensity = null;
        } else if (density < DisplayMetrics.DENSITY_MEDIUM) {
            screenDensity = "low";
        } else if (density > DisplayMetrics.DENSITY_HIGH) {
            screenDensity = "high";
        } else {
            screenDensity = "medium";
        }
    }

    /**
     * The advertising id comes from Google Play services (AdvertisingIdClient, looked up by name);
     * without them it stays null. It blocks, so it is called off the main thread.
     */
    public void reloadPlayIds(Context context) {
        try {
            Class<?> clientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method getInfo = clientClass.getMethod("getAdvertisingIdInfo", Context.class);
            // getAdvertisingIdInfo is static, so it is invoked with a null receiver; getId is then
            // looked up on the runtime class of the returned info.
            Object info = getInfo.invoke(null, context);
            playAdId = (String) info.getClass().getMethod("getId").invoke(info);
        } catch (Throwable e) {
            // Any failure, including a missing class, also clears an id read by an earlier call.
            playAdId = null;
        }
    }
}
