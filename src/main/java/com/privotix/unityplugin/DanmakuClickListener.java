/*
 * Handles taps on a danmaku view. When a danmaku is clicked, it sends a JSON "click" message to
 * the Unity game object. It then opens a popup at the danmaku's position, with copy and report
 * buttons that pass action maps to AccessActivityEventHandler. A tap on the view itself resumes
 * the wrapper.
 */
package com.privotix.unityplugin;

import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.weltara.sdk.danmaku.R;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;

import org.json.JSONObject;

class DanmakuClickListener implements IDanmakuView.OnDanmakuClickListener {
    private static final String TAG = "BarrageManager";

    /**
     * The wrapper supplies the view used to anchor the popup, the dialog context used for
     * inflating it, and the resume call.
     */
    BarrageManager.BarrageWrapper wrapper;

    DanmakuClickListener(final BarrageManager.BarrageWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public boolean onDanmakuClick(IDanmakus danmakus) {
        Log.d(TAG, "onDanmakuClick");
        if (danmakus != null) {
            // Only the first danmaku in the clicked set is used; any others are ignored.
            final BaseDanmaku latest = danmakus.first();
            {
                final Map<String, String> data = new HashMap<>();
                data.put("type", "click");
                data.put("userHash", latest.userHash);
                data.put("text", latest.text.toString());
                String msg = "";

                // If serialization throws, the message is still sent, with msg keeping its initial
                // value.
                try {
                    msg = new JSONObject(data).toString();
                } catch (Throwable e) {
                    Log.e(TAG, "getJsonFromHashMap, JsonParse Throwable: " + e.toString());
                }
                UnityPlayer.UnitySendMessage(BarrageManager.mGameObjectName, "OnBarrageClicked",
                        msg);
            }


            View danmakuView = wrapper.mDanmakuView.getView();

            LayoutInflater inflater = LayoutInflater.from(wrapper.mDialog.getContext());
            View popupView = inflater.inflate(R.layout.popuplayout, null);

            ImageView copyButton = popupView.findViewById(R.id.imageButtonCopy);
            ImageView reportButton = popupView.findViewById(R.id.imageButtonReport);

            // Copy action: remember the danmaku and notify the game
            copyButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The copy is kept in static BarrageManager state, and fromPopup is set only
                    // after the event has been handled.
                    BarrageManager.copyItem = latest.copy();
                    Map<String, String> map = new HashMap<>();
                    map.put("actionType", "copyBarrage");
                    map.put("text", BarrageManager.copyItem.text.toString()) ;
                    map.put("danmakuId", String.valueOf(latest.danmakuId));
                    AccessActivityEventHandler.handleEvent(map);
                    BarrageManager.fromPopup = true;
                }
            });

            // Report action: forward the danmaku's details to the game
            reportButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Map<String, String> map = new HashMap<>();
                    map.put("actionType", "reportBarrage");
                    map.put("userHash", latest.userHash);
                    map.put("text", latest.text.toString()) ;
                    map.put("danmakuId", String.valueOf(latest.danmakuId));
                    AccessActivityEventHandler.handleEvent(map);
                }
            });

            // The last argument makes the popup focusable.
            PopupWindow popupWindow = new PopupWindow(
                    popupView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setContentView(popupView);
            // With NO_GRAVITY, the offsets are measured from the window's top-left corner and
            // truncated to int, so left 120.7 and bottom 300.2 place the popup at (120, 300).
            popupWindow.showAtLocation(danmakuView, Gravity.NO_GRAVITY, (int) latest.getLeft(), (int) latest.getBottom());

        }

        // Every branch of each callback returns false.
        return false;
    }

    @Override
    public boolean onDanmakuLongClick(IDanmakus danmakus) {
        if (danmakus != null) {
            Log.d(TAG, "onDanmakuLongClick");
        }
        return false;
    }

    @Override
    public boolean onViewClick(IDanmakuView view) {
        if (view != null) {
            Log.d(TAG, "onViewClick");
        }
        // The wrapper resumes even when view is null, because only the log line depends on the
        // null check.
        wrapper.resume();
        return false;
    }
}
