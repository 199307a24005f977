package com.bytedance.gmvideoplayer.player.base.api;

/**
 * What every player shows and plays: its source, play state, volume, display form and listeners.
 */
public interface DisplayControl {
    /**
     * Crosses processes as its ordinal, so the order of the constants must stay as it is.
     */
    enum AspectRatio {
        FitInside,
        FitOutside
    }

    void setUrl(String url);

    void setUrlWithOptions(String url, PlayOptions playOptions);

    void play();

    void pause();

    void stop();

    boolean isPlaying();

    void setVolume(float volume);

    float getCurrentVolume();

    void setAspectRatio(AspectRatio mode);

    AspectRatio getAspectRatio();

    void addPlayerStateListener(PlayerStateListener listener);

    void removePlayerStateListener(PlayerStateListener listener);

    void addPlayerEventListener(PlayerEventListener listener);

    void removePlayerEventListener(PlayerEventListener listener);

    /**
     * Draws the current frame again; a player that draws by itself needs nothing.
     */
    default void forceDraw() {
    }
}
