// Stand-in for the Adjust OAID plug-in (com.adjust.sdk:adjust-android-oaid, not served), which reads the device's OAID from its vendor's service.
// These machines have no such service: the stand-in's device gives a new random id, in the "oaid" parameter.
package com.adjust.sdk.oaid;

import android.content.Context;

import com.adjust.sdk.ILogger;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Util {
    public static Map<String, String> getOaidParameters(Context context, ILogger logger) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("oaid", UUID.randomUUID().toString());
        logger.debug("OAID read by the stand-in");
        return parameters;
    }
}
