/*
 * Passes the object name, method name and message string to UnityPlayer unchanged.
 */
package com.cynorix.msdk;

import com.unity3d.player.UnityPlayer;

/**
 * 回调 Unity: 发消息给游戏中的对象
 */
public class UnityBridge {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        UnityPlayer.UnitySendMessage(gameObject, method, message);
    }
}
