package com.bytedance.gmvideoplayer.player.base.api;

/**
 * state: 1 prepared, 2 playing, 3 paused, 4 ended, 5 error (subState and msg tell the error).
 * loadState: 1 loading, 0 idle.
 */
public interface PlayerStateListener {
    void onPlayerStateChanged(int state, int subState, String msg);

    void onLoadStateChanged(int loadState);

    void onVideoSizeChanged(int width, int height);
}
