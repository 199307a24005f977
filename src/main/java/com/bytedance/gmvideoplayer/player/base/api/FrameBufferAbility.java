/*
 * Lets a player hand out its current frame as a FrameBuffer.
 */
package com.bytedance.gmvideoplayer.player.base.api;

public interface FrameBufferAbility {
    FrameBuffer getFrameBuffer(boolean copy);
}
