/*
 * Returns the device OAID from three sources in order: the static field, a private
 * SharedPreferences file, and Adjust's OAID helper. A value found by the helper is written to both
 * caches, so later calls return at the first check. Every path that finds no value returns an
 * empty string.
 */
package com.weltara.sdk.oaidutil;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.adjust.sdk.ILogger;
import com.adjust.sdk.LogLevel;

import java.util.Map;

public class Util {
    private static ILogger iLogger;
    private static String oaid;

    public static String GetOAID(Activity activity) {
        if (!TextUtils.isEmpty(oaid)) {
            return oaid;
        } else {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("__muf_oaid_util__", Context.MODE_PRIVATE);
            // The "" default sends a missing preference on to the helper query below.
            oaid = sharedPreferences.getString("oaid", "");
            if (!TextUtils.isEmpty(oaid)) {
                return oaid;
            } else {
                // iLogger doubles as a started flag while the helper is queried. It is cleared when
                // the helper has no OAID yet, so a later call that misses both caches asks again.
                if (iLogger != null) {
                    // already in execute.
                    return "";
                } else {
                    // Every logger method is empty, so anything the helper logs through this
                    // logger is discarded.
                    iLogger = new ILogger() {
                        @Override
                        public void setLogLevel(LogLevel logLevel, boolean isProductionEnvironment) {

                        }

                        @Override
                        public void setLogLevelString(String s, boolean b) {

                        }

                        @Override
                        public void lockLogLevel() {

                        }

                        @Override
                        public void verbose(String s, Object... objects) {

                        }

                        @Override
                        public void debug(String s, Object... objects) {

                        }

                        @Override
                        public void info(String s, Object... objects) {

                        }

                        @Override
                        public void warn(String s, Object... objects) {

                        }

                        @Override
                        public void warnInProduction(String s, Object... objects) {

                        }

                        @Override
                        public void error(String s, Object... objects) {

                        }

                        @Override
                        public void Assert(String s, Object... objects) {

                        }
                    };

                    Map<String, String> parameters = com.adjust.sdk.oaid.Util.getOaidParameters(activity, iLogger);
                    if (parameters != null && parameters.containsKey("oaid")) {
                        oaid = parameters.get("oaid");
                        // apply() writes in the background. The static field already holds the
                        // value, so later calls in this process do not wait on the write.
                        sharedPreferences.edit().putString("oaid", oaid).apply();
                        return oaid;
                    } else {
                        // oaid no ready now.
                        iLogger = null;
                        // Returning "" here means "not yet", and callers must call again later to
                        // get the value.
                        return "";
                    }
                }
            }
        }
    }
}
