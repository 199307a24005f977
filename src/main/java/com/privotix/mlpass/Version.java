/*
 * Reports the SDK version, build number and build timestamp as fixed strings.
 */
package com.privotix.mlpass;

public final class Version {
    public static String getSDKVersion() {
        return "2.6.1";
    }

    public static String getBuildVersion(){
        return "37252";
    }

    public static String getBuildDate(){
        return "2026.05.18-22:34:15";
    }
}
