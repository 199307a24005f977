/*
 * Immutable pair of a module name and a success flag, which toJson turns into a JSON string.
 */
package com.cynorix.msdk.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 模块初始化结果，以 JSON 发给 Unity: {"name":"MSDK_MOUDLE_DATA_GPM","isSuccess":true}
 */
public class ModuleInitResult {
    private final String name;
    private final boolean isSuccess;

    public ModuleInitResult(String name, boolean isSuccess) {
        this.name = name;
        this.isSuccess = isSuccess;
    }

    public String toJson() {
        try {
            JSONObject object = new JSONObject();
            object.put("name", name);
            object.put("isSuccess", isSuccess);
            return object.toString();
        } catch (JSONException e) {
            // The caller gets an empty string if building the JSON throws.
            return "";
        }
    }
}
