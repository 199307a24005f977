// Stand-in for Unity's player (the host that loads these plug-ins): not Unity itself.
// It holds the game's activity and prints each message that a plug-in sends to the game.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}
