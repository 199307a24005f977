package com.bytedance.gmvideoplayer.player.base.api;

/**
 * A player of one video on demand: loop, seek, speed, time and duration in seconds.
 */
public interface IDemandPlayer extends DisplayControl {
    void setLoop(boolean isLoop);

    void setData(DataSource source);

    void seekTo(double time);

    void setSpeed(double speed);

    double getDuration();

    double getTime();

    void release();
}
