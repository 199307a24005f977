package com.bytedance.gmvideoplayer.player.base.api;

/**
 * Media bytes that the game hands to the player instead of a URL.
 */
public interface DataSource {
    int read(long position, byte[] buffer, int offset, int size);

    long getSize();

    void close();
}
