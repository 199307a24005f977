package com.privotix.unityplugin;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * 与 Unity 的桥接
 *
 * 职责：
 * 1. 取得 Unity 当前的 Activity (UnityPlayer.currentActivity)
 */
public class UnityBridge {
	public static Activity getCurrentActivity() {
		return UnityPlayer.currentActivity;
	}
}
