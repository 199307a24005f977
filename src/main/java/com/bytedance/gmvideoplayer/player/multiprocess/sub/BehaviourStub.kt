/*
 * Exposes a player over the PlayerWrapper stub. Each command is wrapped in a lambda and handed to
 * behaviourAction, which runs it against an IDemandPlayer. Each getter reads behaviourHolder
 * directly and returns a default when it yields null. Remote buffer factories and state listeners
 * are adapted into local DataSource and PlayerStateListener objects. Listener wrappers are kept so
 * that a later remove call can find the exact object that was registered.
 */
package com.bytedance.gmvideoplayer.player.multiprocess.sub

import com.bytedance.gmvideoplayer.player.base.api.DataSource
import com.bytedance.gmvideoplayer.player.base.api.DisplayControl
import com.bytedance.gmvideoplayer.player.base.api.IDemandPlayer
import com.bytedance.gmvideoplayer.player.base.api.PlayOptions
import com.bytedance.gmvideoplayer.player.base.api.PlayerStateListener
import com.bytedance.gmvideoplayer.player.multiprocess.BufferSourceFactory
import com.bytedance.gmvideoplayer.player.multiprocess.PlayerWrapper
import com.bytedance.gmvideoplayer.player.multiprocess.RemotePlayerStateListener
import com.bytedance.gmvideoplayer.player.multiprocess.utils.call

class BehaviourStub(
    private val behaviourAction: ((IDemandPlayer) -> Unit) -> Unit,
    private val behaviourHolder: () -> IDemandPlayer?
) : PlayerWrapper.Stub() {

    /**
     * Maps each remote listener to the local wrapper registered on the player, so the same remote
     * object can be unregistered later and is never wrapped twice.
     */
    private val listeners: HashMap<RemotePlayerStateListener, PlayerStateListener> = HashMap()

    override fun play() {
        behaviourAction { it.play() }
    }

    override fun setUrl(url: String?) {
        behaviourAction { it.setUrl(url) }
    }

    override fun setSourceWithConfig(url: String?, config: PlayOptions?) {
        // A null config falls back to the plain URL setter instead of passing null options.
        behaviourAction { if (config != null) it.setUrlWithOptions(url, config) else it.setUrl(url) }
    }

    /**
     * A null factory is ignored, leaving the current data unchanged.
     */
    override fun setDataSource(factory: BufferSourceFactory?) {
        if (factory != null) {
            behaviourAction {
                it.setData(object : DataSource {
                    override fun close() {
                        factory.call(
                            call = { it.close() }
                        )
                    }

                    override fun read(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
                        // Non-positive sizes return 0 without crossing to the factory.
                        if (size <= 0) return 0
                        // Passes null as orError, so a missing buffer, or one without data, copies
                        // nothing and makes read report 0 bytes.
                        val buf = factory.call(
                            orError = null,
                            call = {
                                it.read(position, offset, size)
                            }
                        )
                        // The copy starts at the caller's offset and takes buf.size bytes; for
                        // example, a 512-byte result with offset 100 fills buffer[100..611].
                        buf?.data?.copyInto(buffer, offset, 0, buf.size)
                        return buf?.size ?: 0
                    }

                    override fun getSize(): Long {
                        return factory.call(
                            orError = 0L,
                            call = { it.size }
                        )
                    }
                })
            }
        }
    }

    override fun pause() {
        behaviourAction { it.pause() }
    }

    override fun setMute(mute: Boolean) {
        // Muting sets the volume to 0 and unmuting sets it to 1, so any earlier custom volume is
        // not restored.
        behaviourAction { it.setVolume(if (mute) 0f else 1f) }
    }

    override fun stop() {
        behaviourAction { it.stop() }
    }

    override fun setLoop(loop: Boolean) {
        behaviourAction { it.setLoop(loop) }
    }

    override fun releaseAll() {
        behaviourAction {
            it.release()
            // The map is cleared after release, so the same remote listener can be added again
            // afterwards.
            listeners.clear()
        }
    }

    override fun seekTo(seconds: Double) {
        behaviourAction { it.seekTo(seconds) }
    }

    override fun setRate(rate: Double) {
        behaviourAction { it.setSpeed(rate) }
    }

    override fun setVolume(volume: Float) {
        behaviourAction { it.setVolume(volume) }
    }

    override fun isPlaying(): Boolean {
        return behaviourHolder()?.isPlaying ?: false
    }

    override fun getVolume(): Float {
        return behaviourHolder()?.currentVolume ?: 0f
    }

    override fun setAspectRatio(ratio: Int) {
        // ratio must be a valid ordinal of DisplayControl.AspectRatio, such as a value returned by
        // getAspectRatio.
        behaviourAction { it.setAspectRatio(DisplayControl.AspectRatio.values()[ratio]) }
    }

    override fun getAspectRatio(): Int {
        // Returns -1 when there is no player or no ratio set, which no ordinal can equal.
        return behaviourHolder()?.aspectRatio?.ordinal ?: -1
    }

    override fun getDuration(): Double {
        return behaviourHolder()?.duration ?: 0.0
    }

    override fun getPosition(): Double {
        return behaviourHolder()?.time ?: 0.0
    }

    override fun addListener(listener: RemotePlayerStateListener?) {
        // The duplicate check runs here, but the map is only filled when behaviourAction runs the
        // lambda.
        if (listener != null && !listeners.containsKey(listener)) {
            behaviourAction { behaviour ->
                val wrapper = object : PlayerStateListener {
                    override fun onPlayerStateChanged(state: Int, subState: Int, msg: String?) {
                        listener.call { it.onPlayerStateChanged(state, subState, msg) }
                    }

                    override fun onLoadStateChanged(loadState: Int) {
                        listener.call { it.onLoadStateChanged(loadState) }
                    }

                    override fun onVideoSizeChanged(width: Int, height: Int) {
                        listener.call { it.onVideoSizeChanged(width, height) }
                    }
                }
                listeners[listener] = wrapper
                behaviour.addPlayerStateListener(wrapper)
            }
        }
    }

    override fun removeListener(listener: RemotePlayerStateListener?) {
        if (listener != null && listeners.containsKey(listener)) {
            behaviourAction {
                // The wrapper is detached only if it was still in the map.
                listeners.remove(listener)?.let { wrapper ->
                    it.removePlayerStateListener(wrapper)
                }
            }
        }
    }
}
