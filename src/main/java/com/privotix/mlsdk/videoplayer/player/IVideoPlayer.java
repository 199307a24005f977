package com.privotix.mlsdk.videoplayer.player;

import android.view.Surface;

import com.privotix.mlsdk.videoplayer.player.exoplayer.EXOPlayer;

import java.util.List;

/**
 * Playback contract whose listener type comes from EXOPlayer, so implementations report states
 * with the EXOPlayer STATE_ and LOAD_STATE_ constants.
 */
public interface IVideoPlayer {
    void setListener(EXOPlayer.Listener listener);

    /**
     * 单 URL 初始化。
     */
    void initWithUrl(String url);

    /**
     * 以播放列表初始化。
     * <p>
     * - null 或空字符串的 URL 会被跳过。
     * - startIndex 为初始播放位置，会被钳在合法范围内。
     * - loopAll 为 true 时整个列表循环播放（REPEAT_MODE_ALL）；
     *   为 false 时保持 REPEAT_MODE_OFF，播到末位触发 STATE_ENDED（onStateChanged(STATE_END)）。
     */
    void initWithPlaylist(List<String> urls, int startIndex, boolean loopAll);

    void setSurface(Surface surface);

    // 播放控制
    void play();

    void pause();

    void stop();

    /**
     * Position is in milliseconds.
     */
    void seekTo(long positionMs);

    void setVolume(float volume);

    float getVolume();

    void setSpeed(float speed);

    void setLoop(boolean loop);

    // 进度查询
    long getDuration();

    long getCurrentPosition();

    boolean isPlaying();

    // 释放
    void release();
}
