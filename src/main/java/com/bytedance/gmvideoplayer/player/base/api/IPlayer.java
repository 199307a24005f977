package com.bytedance.gmvideoplayer.player.base.api;

import android.view.Surface;

/**
 * A player the multi-process layer can host: built by reflection through a public (Context)
 * constructor, driven through its behaviour.
 */
public interface IPlayer {
    DisplayControl getBehaviour();

    void setSurface(Surface surface);

    void release();
}
