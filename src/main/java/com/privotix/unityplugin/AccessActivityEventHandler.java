package com.privotix.unityplugin;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.util.Map;

/**
 * Hands the game what the player does in the plug-in's own screens (the danmaku popup's copy and
 * report): the event as one JSON object to OnAccessActivityEvent of the barrage's game object.
 */
public class AccessActivityEventHandler {
    public static void handleEvent(Map<String, String> event) {
        UnityPlayer.UnitySendMessage(BarrageManager.mGameObjectName, "OnAccessActivityEvent", new JSONObject(event).toString());
    }
}
