package com.privotix.unityplugin;

import android.app.Activity;
import android.app.Dialog;

import com.unity3d.player.UnityPlayer;

import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.ui.widget.DanmakuView;

/**
 * Danmaku over the game: a translucent dialog that holds the danmaku view. Taps on it go to
 * DanmakuClickListener, which tells the game object given to Show.
 */
public class BarrageManager {
    public static String mGameObjectName = "";
    /**
     * The item last copied from the popup; fromPopup tells that the copy came from there.
     */
    public static BaseDanmaku copyItem;
    public static boolean fromPopup = false;

    static BarrageWrapper mWrapper;

    public static void Show(final String gameObjectName) {
        mGameObjectName = gameObjectName;
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWrapper == null) {
                    mWrapper = new BarrageWrapper(activity);
                }
                mWrapper.mDialog.show();
            }
        });
    }

    public static void AddBarrage(final String text, final String userHash) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWrapper == null) {
                    return;
                }
                BaseDanmaku item = new BaseDanmaku();
                item.text = text;
                item.userHash = userHash;
                mWrapper.mDanmakuView.addDanmaku(item);
            }
        });
    }

    static class BarrageWrapper {
        IDanmakuView mDanmakuView;
        Dialog mDialog;

        BarrageWrapper(Activity activity) {
            DanmakuView view = new DanmakuView(activity);
            view.setOnDanmakuClickListener(new DanmakuClickListener(this));
            mDanmakuView = view;
            mDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            mDialog.setContentView(view);
        }

        void resume() {
            mDanmakuView.resume();
        }
    }
}
