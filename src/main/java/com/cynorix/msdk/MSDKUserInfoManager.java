/*
 * Keeps the user fields set by the game in one shared JSON object that other managers read as
 * snapshots. The setters overwrite keys in place under the instance lock, so a later call replaces
 * earlier values. getUserInfo hands out a copy, so callers cannot change the shared object.
 */
package com.cynorix.msdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏设置的用户信息与客户端版本，随事件、心跳和 CallbackInfo 上报
 */
public class MSDKUserInfoManager {
    private static final MSDKUserInfoManager INSTANCE = new MSDKUserInfoManager();

    private final JSONObject userInfo = new JSONObject();

    public static MSDKUserInfoManager getInstance() {
        return INSTANCE;
    }

    /**
     * A null argument removes that key, because JSONObject.put with a null value removes the
     * mapping.
     */
    public synchronized void setUserInfo(String accountId, String roleId, String zoneId, String level, String userCreateTime, String currentDiamond, String gameLanguage) {
        try {
            userInfo.put("account_id", accountId);
            userInfo.put("role_id", roleId);
            userInfo.put("zone_id", zoneId);
            userInfo.put("level", level);
            userInfo.put("user_create_time", userCreateTime);
            userInfo.put("current_diamond", currentDiamond);
            userInfo.put("game_language", gameLanguage);
        } catch (JSONException e) {
        }
    }

    public synchronized void setClientVersion(String clientVersion) {
        try {
            userInfo.put("client_version", clientVersion);
        } catch (JSONException e) {
        }
    }

    // 当前用户信息的副本
    public synchronized JSONObject getUserInfo() {
        try {
            // The copy is made by serialising and re-parsing, so nested values are not shared with
            // the stored object.
            return new JSONObject(userInfo.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
