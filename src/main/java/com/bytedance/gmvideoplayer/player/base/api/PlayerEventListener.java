/*
 * A marker for player event listeners; it declares no callbacks.
 */
package com.bytedance.gmvideoplayer.player.base.api;

public interface PlayerEventListener {
}
