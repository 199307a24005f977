/*
 * A player's current video frame, handed out as a Bitmap.
 */
package com.bytedance.gmvideoplayer.player.base.api;

import android.graphics.Bitmap;

public interface BitmapAbility {
    Bitmap getFrame();
}
