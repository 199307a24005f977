/*
 * Gives Unity one process-wide entry point, and every public call posts its work to the main
 * looper, so mPlayer and mGeneration are touched only on the main thread, in call order. init and
 * initPlaylist find the Unity activity by reflection, release any existing player and create an
 * MLVideoNativePlayer. That player's JSON callbacks return through UnitySendMessage. A generation
 * counter, raised by every init and release, tags each player's callbacks so only the newest
 * player's messages reach Unity. Commands that arrive while no player exists are ignored.
 */
package com.privotix.mlsdk.videoplayer.fullscreen;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Main-thread Unity facade for version 2 of the native fullscreen player.
 */
public enum MLVideoNativePlayerManager {
  INSTANCE;

  private static final String TAG = "GMVideo.NativePlayer";
  private static final int API_VERSION = 2;

  /**
   * Runnables posted to one handler run one at a time and in order, so an init posted before a
   * play is done before the play.
   */
  private final Handler mMain = new Handler(Looper.getMainLooper());
  /**
   * Read and written only inside runnables posted to mMain.
   */
  private MLVideoNativePlayer mPlayer;
  /**
   * Raised by init, initPlaylist and release, and compared in sendToUnity to tell current
   * callbacks from old ones.
   */
  private int mGeneration;

  public int getApiVersion() {
    return API_VERSION;
  }

  public boolean isSupported() {
    return true;
  }

  public void init(String url, int displayMode) {
    init(url, displayMode, 0);
  }

  public void init(String url, int displayMode, int visible) {
    // Without a target object and method, sendToUnity drops every callback from this player.
    init(url, displayMode, visible, null, null);
  }

  /** Single-item entry. */
  public void init(
      String url,
      int displayMode,
      int visible,
      String targetObject,
      String targetMethod) {
    mMain.post(() -> {
      // The counter rises before the activity check, so even a failed init makes the previous
      // player's callbacks be dropped from then on, while that player stays in place.
      final int generation = ++mGeneration;
      Log.i(TAG, "init begin generation=" + generation);
      Activity activity = getCurrentActivity();
      if (activity == null) {
        Log.e(TAG, "init failed: Unity activity is unavailable");
        return;
      }
      // The old player's window and player are torn down before the new one is created, so at most
      // one exists.
      releaseInternal();
      mPlayer = new MLVideoNativePlayer(
          activity, new String[] {url}, displayMode, 0, false, visible,
          json -> sendToUnity(generation, targetObject, targetMethod, json));
      Log.i(TAG, "init complete generation=" + generation);
    });
  }

  public void initPlaylist(
      String[] videoUrls,
      int displayMode,
      int startIndex,
      boolean loop) {
    initPlaylist(videoUrls, displayMode, startIndex, loop, 0);
  }

  /**
   * visible: 0 shown at once; 1 revealed on the first frame; otherwise faded in
   * on the first frame.
   */
  public void initPlaylist(
      String[] videoUrls,
      int displayMode,
      int startIndex,
      boolean loop,
      int visible) {
    initPlaylist(videoUrls, displayMode, startIndex, loop, visible, null, null);
  }

  public void initPlaylist(
      String[] videoUrls,
      int displayMode,
      int startIndex,
      boolean loop,
      int visible,
      String targetObject,
      String targetMethod) {
    mMain.post(() -> {
      // Same sequence as init, but with the caller's whole URL array, start index and loop flag.
      final int generation = ++mGeneration;
      Log.i(TAG, "initPlaylist begin generation=" + generation
          + " count=" + (videoUrls == null ? 0 : videoUrls.length));
      Activity activity = getCurrentActivity();
      if (activity == null) {
        Log.e(TAG, "initPlaylist failed: Unity activity is unavailable");
        return;
      }
      releaseInternal();
      mPlayer = new MLVideoNativePlayer(
          activity, videoUrls, displayMode, startIndex, loop, visible,
          json -> sendToUnity(generation, targetObject, targetMethod, json));
      Log.i(TAG, "initPlaylist complete generation=" + generation);
    });
  }

  public void show() {
    mMain.post(() -> {
      if (mPlayer != null) {
        mPlayer.show();
      }
    });
  }

  public void hide() {
    mMain.post(() -> {
      if (mPlayer != null) {
        mPlayer.hide();
      }
    });
  }

  public void play() {
    mMain.post(() -> {
      Log.i(TAG, "play execute player=" + (mPlayer != null));
      if (mPlayer != null) {
        mPlayer.play();
      }
    });
  }

  public void pause() {
    mMain.post(() -> {
      if (mPlayer != null) {
        mPlayer.pause();
      }
    });
  }

  public void stop() {
    mMain.post(() -> {
      if (mPlayer != null) {
        mPlayer.stop();
      }
    });
  }

  public void setDisplayMode(int displayMode) {
    mMain.post(() -> {
      if (mPlayer != null) {
        mPlayer.setDisplayMode(displayMode);
      }
    });
  }

  public void setTouchThrough(boolean enable) {
    mMain.post(() -> {
      if (mPlayer != null) {
        mPlayer.setTouchThrough(enable);
      }
    });
  }

  public void setProgress(float progress) {
    mMain.post(() -> {
      if (mPlayer != null) {
        mPlayer.setProgress(progress);
      }
    });
  }

  public void setTopText(String text) {
    mMain.post(() -> {
      if (mPlayer != null) {
        mPlayer.setTopText(text);
      }
    });
  }

  public void setBottomText(String text) {
    mMain.post(() -> {
      if (mPlayer != null) {
        mPlayer.setBottomText(text);
      }
    });
  }

  public void setTopTextLayout(int topMarginPx, int fontSizePx, int maxWidthPx) {
    mMain.post(() -> {
      if (mPlayer != null) {
        mPlayer.setTopTextLayout(topMarginPx, fontSizePx, maxWidthPx);
      }
    });
  }

  public void setBottomTextLayout(int bottomMarginPx, int fontSizePx, int maxWidthPx) {
    mMain.post(() -> {
      if (mPlayer != null) {
        mPlayer.setBottomTextLayout(bottomMarginPx, fontSizePx, maxWidthPx);
      }
    });
  }

  public void setTopTextStyle(
      int colorArgb, String fontWeight, String fontPath, boolean boldFake) {
    mMain.post(() -> {
      if (mPlayer != null) {
        mPlayer.setTopTextStyle(colorArgb, fontWeight, fontPath, boldFake);
      }
    });
  }

  public void setBottomTextStyle(
      int colorArgb, String fontWeight, String fontPath, boolean boldFake) {
    mMain.post(() -> {
      if (mPlayer != null) {
        mPlayer.setBottomTextStyle(colorArgb, fontWeight, fontPath, boldFake);
      }
    });
  }

  public void setProgressStyle(
      String leftColorHex,
      String rightColorHex,
      int topMarginPx,
      int barHeightPx,
      int fontSizePx,
      int percentMarginRightPx,
      float percentFontScale) {
    mMain.post(() -> {
      if (mPlayer != null) {
        mPlayer.setProgressStyle(
            leftColorHex, rightColorHex, topMarginPx, barHeightPx,
            fontSizePx, percentMarginRightPx, percentFontScale);
      }
    });
  }

  public void release() {
    mMain.post(() -> {
      // Raising the generation also drops any callback the outgoing player sends after this point.
      ++mGeneration;
      Log.i(TAG, "release execute generation=" + mGeneration);
      releaseInternal();
    });
  }

  private void releaseInternal() {
    if (mPlayer != null) {
      mPlayer.release();
      mPlayer = null;
    }
  }

  private void sendToUnity(
      int generation,
      String targetObject,
      String targetMethod,
      String json) {
    // After init (generation 1) and a second init (generation 2), the first player's callbacks
    // carry 1, which no longer matches 2, so they are dropped. Missing targets are dropped the
    // same way.
    if (generation != mGeneration || targetObject == null || targetMethod == null) {
      Log.i(TAG, "drop stale callback generation=" + generation
          + " active=" + mGeneration);
      return;
    }
    try {
      // UnityPlayer is looked up by name on each callback; if the class or method cannot be found,
      // or the call throws, the exception is logged and the message is lost.
      Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
      Method send = unityPlayer.getMethod(
          "UnitySendMessage", String.class, String.class, String.class);
      send.invoke(null, targetObject, targetMethod, json);
    } catch (Exception e) {
      Log.e(TAG, "Unity callback failed", e);
    }
  }

  private static Activity getCurrentActivity() {
    try {
      Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
      Field field = unityPlayer.getField("currentActivity");
      // Any Throwable yields null, which makes init and initPlaylist log an error and return
      // without creating a player.
      return (Activity) field.get(null);
    } catch (Throwable e) {
      Log.e(TAG, "Cannot obtain UnityPlayer.currentActivity", e);
      return null;
    }
  }
}
