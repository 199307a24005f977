/*
 * Shows a video player's output in its own application panel window over one activity, and keeps
 * the player's rendering surface and playback in step with that activity's pause and resume. The
 * constructor builds the layout and window parameters and turns player listener events into JSON
 * strings for the optional CallbackSink. It then registers lifecycle callbacks, filters the URLs
 * into a playlist and adds the window through show(). Surfaces enter through bindSurface and leave
 * through releaseVideoSurface, driven by the texture listener, the lifecycle callbacks and a
 * runnable posted after the window is added. Once release() sets mReleased, listener events,
 * surface binds, show, play, pause and stop do nothing.
 */
package com.privotix.mlsdk.videoplayer.fullscreen;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.privotix.mlsdk.videoplayer.player.IVideoPlayer;
import com.privotix.mlsdk.videoplayer.player.exoplayer.EXOPlayer;
import com.privotix.mlsdk.videoplayer.player.multiprocess.LocalDemandPlayer;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the lifetime and activity-lifecycle bridge between one native window
 * and one video player instance.
 */
final class MLVideoNativePlayer {
  /** Receives JSON player callbacks. */
  interface CallbackSink {
    void onCallback(String json);
  }

  private static final String TAG = "GMVideo.NativePlayer";

  /**
   * Application-level lifecycle callbacks fire for every activity, so each handler compares
   * against this exact instance before acting.
   */
  private final Activity mActivity;
  private final Application mApplication;
  private final WindowManager mWindowManager;
  /**
   * Changed in place (token, flags, alpha) and passed again to addView or updateViewLayout, so it
   * holds the window's current state.
   */
  private final WindowManager.LayoutParams mWindowParams;
  private final GMVideoNativeLayout mRoot;
  private final TextureView mTextureView;
  private final IVideoPlayer mPlayer;
  /**
   * 0 makes the window opaque from the start, 1 reveals it in one step on the first frame, and any
   * other value fades it in over 220 ms.
   */
  private final int mStartVisibility;
  private final CallbackSink mCallbackSink;
  /**
   * Set only by release() and never cleared, so a released instance cannot be reused.
   */
  private boolean mReleased;
  /**
   * Records the caller's intent, not the player's state: true from play() until pause(), stop() or
   * an end or error state.
   */
  private boolean mPlayRequested;
  /**
   * Taken from mPlayRequested when the activity pauses, and used up by the next bindSurface that
   * restarts playback.
   */
  private boolean mResumeAfterBackground;
  /**
   * Owned here: wraps the TextureView's SurfaceTexture, is handed to the player, and is released
   * only through releaseVideoSurface.
   */
  private Surface mVideoSurface;

  private final TextureView.SurfaceTextureListener mSurfaceTextureListener =
      new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
          // Each new texture gets a fresh Surface; bindSurface releases the previous one before
          // storing it.
          bindSurface(new Surface(surface));
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
          // Detaches the player before returning true, which lets the TextureView free the
          // SurfaceTexture while nothing still renders into it.
          releaseVideoSurface();
          return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
      };

  private final Application.ActivityLifecycleCallbacks mActivityCallbacks =
      new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityPaused(Activity activity) {
          if (activity == mActivity && !mReleased) {
            // The intent at the moment of pausing decides whether playback restarts after resume;
            // the surface is dropped so the player holds nothing while in the background.
            mResumeAfterBackground = mPlayRequested;
            if (mResumeAfterBackground) {
              mPlayer.pause();
            }
            releaseVideoSurface();
          }
        }

        @Override
        public void onActivityResumed(Activity activity) {
          // isAvailable guards getSurfaceTexture; if the texture is not ready yet,
          // onSurfaceTextureAvailable binds it later.
          if (activity == mActivity && !mReleased && mTextureView.isAvailable()) {
            bindSurface(new Surface(mTextureView.getSurfaceTexture()));
          }
        }

        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override public void onActivityDestroyed(Activity activity) {}
      };

  MLVideoNativePlayer(Activity activity, String videoUrl, int displayMode) {
    // The shorter constructors fill in start index 0, no looping, start visibility 0 (shown at
    // once) and no callback sink.
    this(activity, new String[] {videoUrl}, displayMode, 0, false, 0);
  }

  MLVideoNativePlayer(
      Activity activity,
      String[] videoUrls,
      int displayMode,
      int startIndex,
      boolean loop) {
    this(activity, videoUrls, displayMode, startIndex, loop, 0);
  }

  MLVideoNativePlayer(
      Activity activity,
      String[] videoUrls,
      int displayMode,
      int startIndex,
      boolean loop,
      int startVisibility) {
    this(activity, videoUrls, displayMode, startIndex, loop, startVisibility, null);
  }

  /** Creates the window and player and shows the window right away. */
  MLVideoNativePlayer(
      Activity activity,
      String[] videoUrls,
      int displayMode,
      int startIndex,
      boolean loop,
      int startVisibility,
      CallbackSink callbackSink) {
    mActivity = activity;
    mApplication = activity.getApplication();
    mWindowManager = activity.getWindowManager();
    mStartVisibility = startVisibility;
    mCallbackSink = callbackSink;
    mRoot = new GMVideoNativeLayout(activity);
    mRoot.setDisplayMode(displayMode);
    mRoot.setInitialVisibility(startVisibility);
    mTextureView = mRoot.getTextureView();

    // A full-screen panel window attached to the activity's window through its token, with an
    // opaque pixel format.
    mWindowParams = new WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
        PixelFormat.OPAQUE);
    mWindowParams.gravity = Gravity.TOP | Gravity.LEFT;
    mWindowParams.x = 0;
    mWindowParams.y = 0;
    // Copies the activity's system UI flags, so the panel asks for the same bar visibility as the
    // activity.
    mWindowParams.systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
    // The token may still be null here if the decor view is not attached; show() reads it again
    // before addView.
    mWindowParams.token = activity.getWindow().getDecorView().getWindowToken();
    // A hidden start uses alpha 0, and showFirstFrame later raises it to 1.
    mWindowParams.alpha = startVisibility == 0 ? 1.0f : 0.0f;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      mWindowParams.layoutInDisplayCutoutMode =
          WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    mPlayer = new LocalDemandPlayer(activity.getApplicationContext());
    mPlayer.setListener(new EXOPlayer.Listener() {
      @Override
      public void onReady(int width, int height) {
        if (mReleased) {
          return;
        }
        Log.i(TAG, "ready " + width + "x" + height);
        // onReady only resizes the layout, while onVideoSizeChanged also reports the new size to
        // the sink.
        mRoot.setVideoSize(width, height);
      }

      @Override
      public void onVideoSizeChanged(int width, int height) {
        if (mReleased) {
          return;
        }
        sendVideoSize(width, height);
        mRoot.setVideoSize(width, height);
      }

      @Override
      public void onFirstFrameRendered() {
        if (mReleased) {
          return;
        }
        Log.i(TAG, "first frame rendered");
        sendCallback("{\"callbackMethod\":\"onFirstFrameRendered\"}");
        // showFirstFrame returns early once alpha reaches 1, so repeated first-frame events are
        // harmless.
        showFirstFrame();
      }

      @Override
      public void onStateChanged(int state, int subState, String message) {
        if (mReleased) {
          return;
        }
        Log.i(TAG, "state=" + state + " subState=" + subState
            + " message=" + message);
        sendState(state, subState, message);
        // States 4 and 5 end playback, so nothing should resume afterwards.
        if (state == EXOPlayer.STATE_END || state == EXOPlayer.STATE_ERROR) {
          // Clearing both flags means a later activity resume will not restart playback.
          mPlayRequested = false;
          mResumeAfterBackground = false;
        }
      }

      @Override
      public void onLoadStateChanged(int loadState) {
        if (mReleased) {
          return;
        }
        // Any load state other than LOAD_STATE_LOADING is reported as buffering false.
        boolean buffering = (loadState == EXOPlayer.LOAD_STATE_LOADING);
        Log.i(TAG, "buffering=" + buffering);
        sendCallback("{\"callbackMethod\":\"onBuffering\",\"buffering\":" + buffering + "}");
      }
    });
    mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
    mApplication.registerActivityLifecycleCallbacks(mActivityCallbacks);

    // A null array gives an empty playlist, and null or empty entries are skipped, so startIndex
    // counts within the filtered list: {null, "a", "b"} with startIndex 1 starts at "b".
    List<String> playlist = new ArrayList<>();
    if (videoUrls != null) {
      for (String videoUrl : videoUrls) {
        String normalizedUrl = normalizeUnityUrl(videoUrl);
        if (!TextUtils.isEmpty(normalizedUrl)) {
          playlist.add(normalizedUrl);
        }
      }
    }
    // The player is initialised before show() so it exists by the time the posted surface bind
    // runs.
    mPlayer.initWithPlaylist(playlist, startIndex, loop);
    Log.i(TAG, "init playlist size=" + playlist.size() + " first="
        + (playlist.isEmpty() ? "" : playlist.get(0)));

    show();
  }

  void show() {
    // A non-null parent means the window is already added; the check prevents a second addView of
    // the same view.
    if (mReleased || mRoot.getParent() != null) {
      return;
    }
    try {
      // The token is read again because it may have been null at construction time.
      mWindowParams.token = mActivity.getWindow().getDecorView().getWindowToken();
      mWindowManager.addView(mRoot, mWindowParams);
      // Posted so the check runs after the view is attached; it binds a texture that is already
      // available, and otherwise onSurfaceTextureAvailable does the binding.
      mRoot.post(new Runnable() {
        @Override
        public void run() {
          if (!mReleased && mTextureView.isAvailable()) {
            bindSurface(new Surface(mTextureView.getSurfaceTexture()));
          }
        }
      });
    } catch (RuntimeException e) {
      // A failed addView is logged, not thrown; the instance stays windowless, and show() can be
      // tried again.
      Log.e(TAG, "show failed", e);
    }
  }

  void hide() {
    // Not guarded by mReleased, so release() can use it to remove the window.
    if (mRoot.getParent() == null) {
      return;
    }
    try {
      mWindowManager.removeViewImmediate(mRoot);
    } catch (RuntimeException e) {
      Log.w(TAG, "hide failed", e);
    }
  }

  void play() {
    if (mReleased) {
      return;
    }
    // Playback intent is stored before the call so a later background pause knows to resume.
    mPlayRequested = true;
    mPlayer.play();
  }

  void pause() {
    if (mReleased) {
      return;
    }
    // Clearing mResumeAfterBackground too stops a pending background resume from restarting
    // playback after an explicit pause.
    mPlayRequested = false;
    mResumeAfterBackground = false;
    mPlayer.pause();
  }

  void stop() {
    if (mReleased) {
      return;
    }
    mPlayRequested = false;
    mResumeAfterBackground = false;
    mPlayer.stop();
  }

  void setDisplayMode(int displayMode) {
    mRoot.setDisplayMode(displayMode);
  }

  void setTouchThrough(boolean touchThrough) {
    mRoot.setTouchThrough(touchThrough);
    // FLAG_NOT_TOUCHABLE sends touches to the windows below; if the window is not attached, the
    // changed flags take effect on the next show().
    if (touchThrough) {
      mWindowParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    } else {
      mWindowParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    }
    if (mRoot.getParent() != null) {
      try {
        mWindowManager.updateViewLayout(mRoot, mWindowParams);
      } catch (RuntimeException e) {
        Log.w(TAG, "setTouchThrough failed", e);
      }
    }
  }

  void setProgress(float progress) {
    mRoot.setProgress(progress);
  }

  void setTopText(String text) {
    mRoot.setTopText(text);
  }

  void setBottomText(String text) {
    mRoot.setBottomText(text);
  }

  void setTopTextLayout(int topMarginPx, int fontSizePx, int maxWidthPx) {
    mRoot.setTopTextLayout(topMarginPx, fontSizePx, maxWidthPx);
  }

  void setBottomTextLayout(int bottomMarginPx, int fontSizePx, int maxWidthPx) {
    mRoot.setBottomTextLayout(bottomMarginPx, fontSizePx, maxWidthPx);
  }

  void setTopTextStyle(int colorArgb, String fontWeight, String fontPath, boolean boldFake) {
    mRoot.setTopTextStyle(colorArgb, fontWeight, fontPath, boldFake);
  }

  void setBottomTextStyle(int colorArgb, String fontWeight, String fontPath, boolean boldFake) {
    mRoot.setBottomTextStyle(colorArgb, fontWeight, fontPath, boldFake);
  }

  void setProgressStyle(
      String leftColorHex, String rightColorHex, int topMarginPx, int barHeightPx, int fontSizePx,
      int percentMarginRightPx) {
    // Uses a percent font scale of 0.8 when the caller gives none.
    mRoot.setProgressStyle(
        leftColorHex, rightColorHex, topMarginPx, barHeightPx,
        fontSizePx, percentMarginRightPx, 0.8f);
  }

  void setProgressStyle(
      String leftColorHex, String rightColorHex, int topMarginPx, int barHeightPx, int fontSizePx,
      int percentMarginRightPx, float percentFontScale) {
    mRoot.setProgressStyle(
        leftColorHex, rightColorHex, topMarginPx, barHeightPx,
        fontSizePx, percentMarginRightPx, percentFontScale);
  }

  void release() {
    if (mReleased) {
      return;
    }
    // Order matters: unregistering first stops lifecycle events from rebinding, the listeners are
    // cleared before the surface and player are torn down, and the player listener is cleared
    // before stop() so no state events arrive during teardown.
    mReleased = true;
    Log.i(TAG, "release begin");
    mApplication.unregisterActivityLifecycleCallbacks(mActivityCallbacks);
    hide();
    mTextureView.setSurfaceTextureListener(null);
    releaseVideoSurface();
    mPlayer.setListener(null);
    mPlayer.stop();
    mPlayer.release();
    Log.i(TAG, "release complete");
  }

  /** Reports playback state to the callback sink. */
  private void sendState(int state, int subState, String message) {
    // subState goes out as errorCode and a null message as "": state 2, subState 0 and message a"b
    // give {"callbackMethod":"onPlayerStateChanged","state":2,"errorCode":0,"message":"a\"b"}.
    String payload = "{" + "\"callbackMethod\":\"onPlayerStateChanged\""
        + ",\"state\":" + state
        + ",\"errorCode\":" + subState
        + ",\"message\":\"" + escapeJson(message == null ? "" : message) + "\"}";
    sendCallback(payload);
  }

  private void sendVideoSize(int width, int height) {
    sendCallback("{\"callbackMethod\":\"onVideoSizeChanged\",\"width\":"
        + width + ",\"height\":" + height + "}");
  }

  private void sendCallback(String payload) {
    // Without a sink, or once released, payloads are discarded.
    if (!mReleased && mCallbackSink != null) {
      mCallbackSink.onCallback(payload);
    }
  }

  private void bindSurface(Surface surface) {
    if (mReleased || surface == null || !surface.isValid()) {
      return;
    }
    Log.i(TAG, "surface available");
    // The old surface is released first, so only one Surface is live and the player is never left
    // holding a released one.
    releaseVideoSurface();
    mVideoSurface = surface;
    mPlayer.setSurface(surface);
    // Resumes only when playback was running at the background pause and no pause() or stop() has
    // come since.
    if (mResumeAfterBackground && mPlayRequested) {
      mResumeAfterBackground = false;
      mPlayer.play();
    }
    // Rebinds after a short delay if the bound surface has become invalid.
    mRoot.postDelayed(new Runnable() {
      @Override
      public void run() {
        // The retry binds only when the stored surface is missing or invalid; each successful bind
        // schedules one more check 100 ms later.
        if (!mReleased && mTextureView.isAvailable()
            && (mVideoSurface == null || !mVideoSurface.isValid())) {
          bindSurface(new Surface(mTextureView.getSurfaceTexture()));
        }
      }
    }, 100);
  }

  private void releaseVideoSurface() {
    // The player is detached before Surface.release so it never renders into a released surface.
    mPlayer.setSurface(null);
    if (mVideoSurface != null) {
      mVideoSurface.release();
      mVideoSurface = null;
    }
  }

  /** Reveals a hidden window on the first frame: mode 1 at once, other modes with a fade. */
  private void showFirstFrame() {
    // Nothing to reveal when the window started visible or is already fully opaque.
    if (mStartVisibility == 0 || mWindowParams.alpha >= 1.0f) {
      return;
    }
    if (mStartVisibility == 1) {
      mWindowParams.alpha = 1.0f;
      if (mRoot.getParent() != null) {
        mWindowManager.updateViewLayout(mRoot, mWindowParams);
      }
      return;
    }
    // Fades alpha from 0 to 1 over 220 ms, pushing each step through updateViewLayout, and skips
    // steps once released or while the window is detached.
    ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
    animator.setDuration(220);
    animator.addUpdateListener(animation -> {
      if (!mReleased && mRoot.getParent() != null) {
        mWindowParams.alpha = (float) animation.getAnimatedValue();
        mWindowManager.updateViewLayout(mRoot, mWindowParams);
      }
    });
    animator.start();
  }

  /** Maps Unity jar:file: asset paths to asset:/// URIs. */
  private static String normalizeUnityUrl(String videoUrl) {
    // An empty result makes the constructor leave the entry out of the playlist.
    if (videoUrl == null) {
      return "";
    }
    int separator = videoUrl.indexOf("!/assets/");
    if (videoUrl.startsWith("jar:file:") && separator >= 0) {
      return "asset:///" + videoUrl.substring(separator + "!/assets/".length());
    }
    return Uri.parse(videoUrl).toString();
  }

  private static String escapeJson(String value) {
    // Quotes, backslashes and control characters such as newlines are escaped: say "hi" becomes
    // say \"hi\". The quotes that JSONObject.quote puts around the value are dropped, as the
    // caller writes its own.
    String quoted = JSONObject.quote(value);
    return quoted.substring(1, quoted.length() - 1);
  }
}
