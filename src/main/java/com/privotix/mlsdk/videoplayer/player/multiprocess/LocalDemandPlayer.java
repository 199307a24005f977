/*
 * Wraps an EXOPlayer built in the constructor so every command runs on the main thread. Calls made
 * on the main thread run at once; calls from other threads go onto a main-thread Handler queue in
 * the order they were made. The getters read EXOPlayer directly on the caller's thread, so a value
 * read right after a posted command may not reflect it yet.
 */
package com.privotix.mlsdk.videoplayer.player.multiprocess;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.privotix.mlsdk.videoplayer.player.IVideoPlayer;
import com.privotix.mlsdk.videoplayer.player.exoplayer.EXOPlayer;

import java.util.List;

/**
 * LocalDemandPlayer
 *
 * 本进程内的点播播放器：每个调用都在主线程上转给 EXOPlayer，EXOPlayer 的 Listener 回调原样交回。
 * The getters read EXOPlayer's cached values, which any thread may read.
 */
public class LocalDemandPlayer implements IVideoPlayer {
    private final Handler   mMainHandler = new Handler(Looper.getMainLooper());
    private final EXOPlayer mPlayer;

    public LocalDemandPlayer(Context context) {
        // The EXOPlayer is created on whichever thread calls the constructor, unlike the commands
        // that follow.
        mPlayer = new EXOPlayer(context);
    }

    /** Runs at once on the main thread, else posts there in call order. */
    private void onMain(Runnable task) {
        // Running inline on the main thread, instead of always posting, keeps main-thread calls
        // synchronous, so a getter called there afterwards sees the command's effect.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mMainHandler.post(task);
        }
    }

    /**
     * The listener is set through the same queue, so it is in place before any init or play posted
     * later from the same thread.
     */
    @Override public void setListener(EXOPlayer.Listener listener) { onMain(() -> mPlayer.setListener(listener)); }

    @Override public void initWithUrl(String url) { onMain(() -> mPlayer.initWithUrl(url)); }

    @Override
    public void initWithPlaylist(List<String> urls, int startIndex, boolean loopAll) {
        onMain(() -> mPlayer.initWithPlaylist(urls, startIndex, loopAll));
    }

    @Override public void setSurface(Surface surface) { onMain(() -> mPlayer.setSurface(surface)); }
    @Override public void play()                      { onMain(mPlayer::play); }
    @Override public void pause()                     { onMain(mPlayer::pause); }
    @Override public void stop()                      { onMain(mPlayer::stop); }
    @Override public void seekTo(long positionMs)     { onMain(() -> mPlayer.seekTo(positionMs)); }
    @Override public void setVolume(float volume)     { onMain(() -> mPlayer.setVolume(volume)); }
    @Override public float getVolume()                { return mPlayer.getVolume(); }
    @Override public void setSpeed(float speed)       { onMain(() -> mPlayer.setSpeed(speed)); }
    @Override public void setLoop(boolean loop)       { onMain(() -> mPlayer.setLoop(loop)); }
    @Override public long getDuration()               { return mPlayer.getDuration(); }
    @Override public long getCurrentPosition()        { return mPlayer.getCurrentPosition(); }
    @Override public boolean isPlaying()              { return mPlayer.isPlaying(); }
    /**
     * release is queued like the other commands, so commands posted before it run first and
     * commands posted after it run after the release.
     */
    @Override public void release()                   { onMain(mPlayer::release); }
}
