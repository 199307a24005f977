/*
 * Wraps one ExoPlayer built on the main looper and forwards its playback events to a single
 * Listener as the integer state and load-state codes declared below. It caches duration, position,
 * volume and video size in volatile fields so the getters read them without calling into the
 * player. Callers set a listener and a surface, then call initWithUrl or initWithPlaylist; each
 * clears the one-shot prepared flag before prepare(), and play, pause and seek then drive the
 * player. Position is sampled on every playing/paused transition and by a 250 ms main-thread poll
 * that ends once playback stops. After release() the player reference is null, and the calls that
 * reach the player do nothing.
 */
package com.privotix.mlsdk.videoplayer.player.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.video.VideoSize;
import com.privotix.mlsdk.videoplayer.player.IVideoPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * EXOPlayer
 *
 * ExoPlayer 的薄封装，实现 IVideoPlayer 契约。
 * Surface 必须由外部通过 setSurface() 传入。
 */
public class EXOPlayer implements IVideoPlayer {
    /**
     * Codes sent as the first argument of onStateChanged; STATE_ERROR passes ExoPlayer's error
     * code as what and its message as msg, and the others pass 0 and an empty string.
     */
    public static final int STATE_PREPARED  = 1;
    public static final int STATE_PLAYING   = 2;
    public static final int STATE_PAUSE     = 3;
    public static final int STATE_END       = 4;
    public static final int STATE_ERROR     = 5;

    /**
     * Values for onLoadStateChanged: LOADING on entering BUFFERING, IDLE on every READY, including
     * READY after a rebuffer.
     */
    public static final int LOAD_STATE_IDLE    = 0;
    public static final int LOAD_STATE_LOADING = 1;

    private static final String TAG = "GMVPReplica.EXOPlayer";

    public interface Listener {
        void onStateChanged(int state, int what, String msg);
        void onLoadStateChanged(int loadState);
        /** 播放器首次进入 READY 时触发。 */
        void onReady(int videoWidth, int videoHeight);
        /** 视频尺寸变化时触发（onReady 之前也可能先到一次）。 */
        void onVideoSizeChanged(int videoWidth, int videoHeight);
        /**
         * 第一帧视频已渲染出来（ExoPlayer 把首帧渲染到目标 Surface 后触发）。默认 no-op。
         */
        default void onFirstFrameRendered() {}
    }

    /**
     * Null only after release(); each method that uses it checks for null first.
     */
    private ExoPlayer    mPlayer;
    private Listener     mListener;

    /**
     * Written from player callbacks and the poll on the main thread; volatile so the getters can
     * read them from another thread.
     */
    private volatile long  mDurationMs = 0;
    private volatile long  mPositionMs = 0;
    private volatile float mVolume     = 1.0f;
    /**
     * Hold the last positive size reported and stay 0 until the first size event, so onReady can
     * report 0x0 if READY arrives before any size.
     */
    private volatile int   mVideoWidth  = 0;
    private volatile int   mVideoHeight = 0;
    /** 避免每次 BUFFERING→READY 都重复触发 onReady。reset 在每次 initWithUrl / initWithPlaylist 入口。 */
    private boolean      mPrepared = false;

    private final Player.Listener mPlayerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // Guards against a callback arriving after release() has cleared the reference.
            if (mPlayer == null) return;
            long duration = mPlayer.getDuration();
            // An unknown duration (C.TIME_UNSET) is stored as 0, so getDuration never returns the
            // sentinel.
            mDurationMs = duration == C.TIME_UNSET ? 0 : duration;
            switch (playbackState) {
                case Player.STATE_BUFFERING:
                    if (mListener != null) mListener.onLoadStateChanged(LOAD_STATE_LOADING);
                    break;
                case Player.STATE_READY:
                    // mPrepared is only set inside this null check, so a READY seen with no
                    // listener leaves it false, and a listener attached later still gets onReady
                    // on the next READY.
                    if (mListener != null) {
                        mListener.onLoadStateChanged(LOAD_STATE_IDLE);
                        // 仅第一次 READY 触发，避免每次 BUFFERING→READY 都重复打回调。
                        if (!mPrepared) {
                            mPrepared = true;
                            mListener.onReady(mVideoWidth, mVideoHeight);
                            // onReady always comes before STATE_PREPARED for the same READY.
                            mListener.onStateChanged(STATE_PREPARED, 0, "");
                        }
                    }
                    break;
                case Player.STATE_ENDED:
                    // Reached only with REPEAT_MODE_OFF; in ALL or ONE mode the player loops
                    // instead of ending.
                    if (mListener != null) mListener.onStateChanged(STATE_END, 0, "");
                    break;
                case Player.STATE_IDLE:
                default:
                    break;
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            if (mPlayer != null) {
                // Sampling here keeps the cached position at the point where playback paused,
                // because the poll stops rescheduling once isPlaying is false.
                mPositionMs = mPlayer.getCurrentPosition();
            }
            if (mListener != null) {
                mListener.onStateChanged(isPlaying ? STATE_PLAYING : STATE_PAUSE, 0, "");
            }
            // 播放中定时拉取 position，供 getCurrentPosition 使用
            if (isPlaying) startPositionPoll();
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            Log.e(TAG, "ExoPlayer error: " + error.getMessage(), error);
            if (mListener != null) {
                // ExoPlayer's numeric error code goes out as what, so listeners can tell error
                // kinds apart.
                mListener.onStateChanged(STATE_ERROR, error.errorCode, error.getMessage());
            }
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            // Zero-sized reports are dropped, so the cached size keeps the last valid value.
            if (videoSize.width > 0 && videoSize.height > 0) {
                mVideoWidth  = videoSize.width;
                mVideoHeight = videoSize.height;
                if (mListener != null) {
                    mListener.onVideoSizeChanged(videoSize.width, videoSize.height);
                }
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            // ExoPlayer 把视频首帧渲染到 surface 后触发
            if (mListener != null) mListener.onFirstFrameRendered();
        }

        // 其余事件目前用不到
        @Override public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}
        @Override public void onPlayerErrorChanged(PlaybackException error) {}
        @Override public void onMediaItemTransition(MediaItem mediaItem, int reason) {}
        @Override public void onTimelineChanged(Timeline timeline, int reason) {}
        @Override public void onTracksChanged(Tracks tracks) {}
        @Override public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {}
        @Override public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {}
        @Override public void onIsLoadingChanged(boolean isLoading) {}
        @Override public void onLoadingChanged(boolean isLoading) {}
        @Override public void onAvailableCommandsChanged(Player.Commands availableCommands) {}
        @Override public void onPositionDiscontinuity(int reason) {}
        @Override public void onPositionDiscontinuity(Player.PositionInfo oldPosition,
                                                      Player.PositionInfo newPosition, int reason) {}
        @Override public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}
        @Override public void onSeekBackIncrementChanged(long seekBackIncrementMs) {}
        @Override public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {}
        @Override public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {}
        @Override public void onAudioSessionIdChanged(int audioSessionId) {}
        @Override public void onAudioAttributesChanged(AudioAttributes audioAttributes) {}
        @Override public void onVolumeChanged(float volume) {}
        @Override public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {}
        @Override public void onSurfaceSizeChanged(int width, int height) {}
        @Override public void onRepeatModeChanged(int repeatMode) {}
        @Override public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}
        @Override public void onTrackSelectionParametersChanged(
                TrackSelectionParameters trackSelectionParameters) {}
        @Override public void onMetadata(Metadata metadata) {}
        @Override public void onDeviceInfoChanged(DeviceInfo deviceInfo) {}
        @Override public void onDeviceVolumeChanged(int volume, boolean muted) {}
        @Override public void onEvents(Player player, Player.Events events) {}
        @Override public void onCues(CueGroup cueGroup) {}
    };

    private final Handler       mMainHandler;
    /**
     * Reschedules itself every 250 ms only while the player is playing, so the cached position is
     * at most about 250 ms old during playback; for example, 1 s of play gives about four samples,
     * and the first run after playback stops ends the loop.
     */
    private final Runnable      mPositionPoll = new Runnable() {
        @Override public void run() {
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPositionMs = mPlayer.getCurrentPosition();
                mMainHandler.postDelayed(this, 250);
            }
        }
    };

    /**
     * The main Handler must exist before the player is built, because the position poll posts
     * through it.
     */
    public EXOPlayer(Context context) {
        mMainHandler = new Handler(Looper.getMainLooper());
        // LoadControl 调优：
        //  - min=15s
        //  - max=30s
        //  - buffer-for-playback=2.5s
        //  - buffer-for-rebuffer=5s
        //  - target-bytes=20MB
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        /* minBufferMs               */ 15_000,
                        /* maxBufferMs               */ 30_000,
                        /* bufferForPlaybackMs       */ 2_500,
                        /* bufferForPlaybackAfterRebufferMs */ 5_000
                )
                .setTargetBufferBytes(20 * 1024 * 1024)
                .build();

        // 显式使用主线程 Looper，而不是 Builder 默认的当前线程 Looper。
        mPlayer = new ExoPlayer.Builder(context)
                .setLooper(Looper.getMainLooper())
                .setLoadControl(loadControl)
                .build();
        // Attached once here and removed in release(); it is the only route from player events to
        // mListener.
        mPlayer.addListener(mPlayerListener);
    }

    @Override
    public void setListener(Listener listener) {
        // May be replaced or set to null at any time; with null, every callback is silently
        // dropped.
        this.mListener = listener;
    }

    @Override
    public void initWithUrl(String url) {
        if (mPlayer == null) return;
        // Only the prepared flag is reset here; the cached duration, position and size keep their
        // old values until the new media's callbacks overwrite them.
        mPrepared = false;
        mPlayer.setMediaItem(MediaItem.fromUri(url));
        mPlayer.prepare();
    }

    @Override
    public void initWithPlaylist(List<String> urls, int startIndex, boolean loopAll) {
        // A null or empty list returns without touching the current media.
        if (mPlayer == null || urls == null || urls.isEmpty()) return;
        ArrayList<MediaItem> items = new ArrayList<>();
        for (String u : urls) {
            // 跳过 null / 空串 URL
            if (u == null || u.isEmpty()) continue;
            items.add(MediaItem.fromUri(u));
        }
        // If every entry was null or empty, the current media is left as it was.
        if (items.isEmpty()) return;
        mPrepared      = false;
        mDurationMs    = 0;
        mPositionMs    = 0;
        mVideoWidth    = 0;
        mVideoHeight   = 0;
        // 将 startIndex 钳在合法范围内，避免越界 crash
        int safeStart = Math.max(0, Math.min(startIndex, items.size() - 1));
        // The index counts only the kept items: urls [a, null, c] with startIndex 2 gives items
        // [a, c], clamped to index 1, so c plays; a startIndex of 7 with three items clamps to 2,
        // and -1 clamps to 0. Playback starts at 0 ms.
        mPlayer.setMediaItems(items, safeStart, 0);
        // A later setLoop replaces this mode with REPEAT_MODE_ONE or OFF.
        mPlayer.setRepeatMode(loopAll ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
        mPlayer.prepare();
    }

    @Override public void setSurface(Surface surface)      { if (mPlayer != null) mPlayer.setVideoSurface(surface); }

    @Override public void play() {
        if (mPlayer == null) return;
        // seekTo(long) seeks within the current item, so after a playlist ends, play restarts its
        // last item from 0, not the first item.
        if (mPlayer.getPlaybackState() == Player.STATE_ENDED) {
            mPlayer.seekTo(0);
        }
        mPlayer.play();
    }

    @Override public void pause()                 { if (mPlayer != null) mPlayer.pause(); }
    /**
     * stop() puts the player in IDLE, which the state callback ignores, so listeners only see the
     * PAUSE from onIsPlayingChanged if it was playing.
     */
    @Override public void stop()                  { if (mPlayer != null) mPlayer.stop(); }
    @Override public void seekTo(long position)   { if (mPlayer != null) mPlayer.seekTo(position); }

    @Override
    public void setVolume(float v) {
        // Clamped to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0. The value is stored even after
        // release().
        mVolume = Math.max(0f, Math.min(1f, v));
        if (mPlayer != null) mPlayer.setVolume(mVolume);
    }

    @Override public float getVolume() { return mVolume; }

    @Override public void setSpeed(float speed)   { if (mPlayer != null) mPlayer.setPlaybackSpeed(speed); }
    /**
     * REPEAT_MODE_ONE repeats the current item and replaces any REPEAT_MODE_ALL set by
     * initWithPlaylist; false turns all looping off.
     */
    @Override public void setLoop(boolean loop)   { if (mPlayer != null) mPlayer.setRepeatMode(loop ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF); }

    /**
     * Both return cached values: duration changes only on playback-state events, and position only
     * on play/pause transitions and poll ticks.
     */
    @Override public long getDuration() { return mDurationMs; }
    @Override public long getCurrentPosition() { return mPositionMs; }

    public int  getVideoWidth()  { return mVideoWidth; }
    public int  getVideoHeight() { return mVideoHeight; }

    /**
     * Unlike the other getters, this asks the player directly instead of reading a cache.
     */
    @Override
    public boolean isPlaying() { return mPlayer != null && mPlayer.isPlaying(); }

    @Override
    public void release() {
        if (mPlayer == null) return;
        // 先剥离 Listener + Surface 再 release
        mPlayer.removeListener(mPlayerListener);
        // The surface is detached before release, so the player no longer holds the caller's
        // Surface.
        mPlayer.setVideoSurface(null);
        mPlayer.release();
        // Clearing the reference makes later calls no-ops, and a pending poll exits on its next
        // run without rescheduling.
        mPlayer = null;
    }

    private void startPositionPoll() {
        // Removing first keeps repeated play transitions from stacking several poll loops.
        mMainHandler.removeCallbacks(mPositionPoll);
        mMainHandler.postDelayed(mPositionPoll, 250);
    }
}
