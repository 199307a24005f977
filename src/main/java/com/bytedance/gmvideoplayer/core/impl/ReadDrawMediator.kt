/*
 * Moves video frames from a player into a Renderer. init creates a one-image RGBX ImageReader
 * whose Surface the player draws into, and each new image fires a listener on the main thread. The
 * listener copies the pixels into a reused byte array, then either draws them at once or hands
 * them to the renderer to draw later in drawFrame, depending on directRender. If reading the Image
 * throws UnsupportedOperationException, every later frame is pulled from the player through
 * FrameBufferAbility or BitmapAbility instead. bindPlayer must supply a player before any frame is
 * drawn, and release frees the reader, the mapped memory and the arrays.
 */
package com.bytedance.gmvideoplayer.core.impl

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SharedMemory
import android.view.Surface
import com.bytedance.gmvideoplayer.core.common.CommonSettings
import com.bytedance.gmvideoplayer.core.common.Logger
import com.bytedance.gmvideoplayer.player.base.api.BitmapAbility
import com.bytedance.gmvideoplayer.player.base.api.FrameBufferAbility
import com.bytedance.gmvideoplayer.player.base.api.IPlayer
import com.bytedance.gmvideoplayer.render.base.Renderer
import com.bytedance.gmvideoplayer.render.base.RenderHost
import com.bytedance.gmvideoplayer.render.base.monitor.ErrorMonitor
import java.nio.ByteBuffer

open class ReadDrawMediator<T>(private var player: IPlayer? = null,
                               private var playerClass: Class<out IPlayer>? = null,
                               private val renderer: Renderer<T>,
                               private val directRender: Boolean = true) : RenderHost<T> {
    /**
     * Output array shared by all read paths: it holds the unpadded frame from the image path or
     * the copied frame from the player paths, and is reallocated only when the needed size
     * changes.
     */
    private var pixelBuffer: ByteArray? = null
    // use for image reader
    private var rawBuffer: ByteArray? = null
    private var horizontalFlip = false
    private var verticalFlip = false
    // use for frame buffer
    private var sharedBuffer: ByteBuffer? = null
    /**
     * Set once by the first UnsupportedOperationException and never cleared, so the switch to
     * player reads is permanent for this object.
     */
    private var fallbackEnabled = false
    @Volatile
    private var imageReader: ImageReader? = null
    /**
     * Bound to the main looper, so image callbacks and the reuse of the shared arrays all run on
     * the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var appContext: Context? = null

    protected fun getRenderer(): Renderer<T> {
        return renderer
    }

    private val imageListener = ImageReader.OnImageAvailableListener { reader ->
        val currentPlayer = player
        // Frames that arrive before bindPlayer or after release are ignored.
        if (imageReader != null && currentPlayer != null) {
            try {
                val currentPlayerClass = playerClass
                if (!fallbackEnabled) {
                    // The vertical mapping is inverted against the horizontal one:
                    // verticalFlip=false gives 180 and true gives 0, while horizontalFlip=false
                    // gives 0.
                    val hFlipValue = if (horizontalFlip) 180f else 0f
                    val vFlipValue = if (verticalFlip) 0f else 180f
                    val frame = try {
                        readFromImage(reader)
                    } catch (e: UnsupportedOperationException) {
                        if (Logger.isEnabled()) {
                            Logger.e(TAG, "readFromImageReader failed, downgrade to readFromPlayer", e)
                        }
                        ErrorMonitor.instance.report(e)
                        // The failing frame is dropped (null) and the next callback takes the
                        // player path.
                        fallbackEnabled = true
                        null
                    }
                    frame?.let {
                        val (bytes, width, height) = it
                        if (directRender) {
                            getRenderer().drawFrame(bytes, width, height, hFlipValue, vFlipValue)
                        } else {
                            getRenderer().offerFrameData(bytes, width, height, hFlipValue, vFlipValue)
                        }
                    }
                } else {
                    // Without either ability the frame is only logged as failed and nothing is
                    // drawn.
                    if (currentPlayerClass != null && (BitmapAbility::class.java.isAssignableFrom(currentPlayerClass) ||
                                    FrameBufferAbility::class.java.isAssignableFrom(currentPlayerClass))) {
                        val hFlipValue = if (horizontalFlip) 180f else 0f
                        val vFlipValue = if (verticalFlip) 0f else 180f
                        readFrameFromPlayer(reader, currentPlayer, currentPlayerClass)?.let {
                            val (bytes, width, height) = it
                            if (directRender) {
                                getRenderer().drawFrame(bytes, width, height, hFlipValue, vFlipValue)
                            } else {
                                getRenderer().offerFrameData(bytes, width, height, hFlipValue, vFlipValue)
                            }
                        }
                    } else {
                        Logger.i(TAG, "Draw frame fail, player must implement IBitmapAbility or IFrameBuffer ability")
                    }
                }
            } catch (e: Exception) {
                Logger.e(TAG, "Draw frame with exception", e)
            }

        }
    }

    /**
     * The image is closed right after copying, because the reader holds at most one image and
     * would not deliver the next one until this one is closed.
     */
    private fun readFromImage(reader: ImageReader): Triple<ByteArray, Int, Int>? {
        val image = reader.acquireNextImage()
        val width = image.width
        val height = image.height
        val pixels = copyImageBytes(image)
        image.close()
        if (pixels != null) {
            return Triple(pixels, width, height)
        }
        return null
    }

    private fun readFrameFromPlayer(reader: ImageReader, player: IPlayer?, playerClass: Class<out IPlayer>): Triple<ByteArray, Int, Int>? {
        // drain the pending image so the reader keeps receiving frames
        val image = try {
            reader.acquireNextImage()
        } catch (ignore: Exception) {
            null
        }
        image?.close()
        var data: Triple<ByteArray, Int, Int>? = null
        // The frame buffer is preferred only on API 27+ with the setting on; if it then yields
        // null, the bitmap path is not tried for this frame.
        if (Build.VERSION.SDK_INT >= 27 &&
                CommonSettings.enableFrameBuffer && FrameBufferAbility::class.java.isAssignableFrom(playerClass)) {
            data = readFrameBuffer(player as FrameBufferAbility)
        } else if (BitmapAbility::class.java.isAssignableFrom(playerClass)) {
            data = readBitmap(player as BitmapAbility)
        }
        return data
    }

    private fun readFrameBuffer(frameBufferAbility: FrameBufferAbility): Triple<ByteArray, Int, Int>? {
        // Passes true only while no shared-memory mapping is cached, and false once one exists.
        val frameBuffer = frameBufferAbility.getFrameBuffer(sharedBuffer == null)
        if (frameBuffer != null) {
            var pixels = pixelBuffer
            if (pixels == null || pixels.size != frameBuffer.size()) {
                pixels = ByteArray(frameBuffer.size())
                Logger.d(TAG, "create byte array:size=${frameBuffer.size()}")
                pixelBuffer = pixels
            }
            // A directly exposed buffer takes priority over shared memory; if the copy throws, the
            // frame is dropped.
            if (frameBuffer.buffer() != null) {
                return try {
                    frameBuffer.buffer()?.get(pixels!!, 0, frameBuffer.size())
                    Triple(pixels!!, frameBuffer.width(), frameBuffer.height())
                } catch (ignore: Exception) {
                    null
                }
            }
            // The shared memory is mapped read-only once and cached; rewind makes each frame read
            // from offset zero.
            if (Build.VERSION.SDK_INT >= 27) {
                var buffer = sharedBuffer
                if (buffer == null) {
                    Logger.d(TAG, "sharedMemory map read only")
                    buffer = frameBuffer.sharedMemory()?.mapReadOnly()
                    sharedBuffer = buffer
                }
                if (buffer != null) {
                    buffer.rewind()
                    buffer.get(pixels!!, 0, frameBuffer.size())
                    return Triple(pixels, frameBuffer.width(), frameBuffer.height())
                }
            }
        }
        return null
    }

    private fun readBitmap(bitmapAbility: BitmapAbility): Triple<ByteArray, Int, Int>? {
        val bitmap = bitmapAbility.getFrame()
        var pixels: ByteArray? = null
        if (bitmap != null) {
            pixels = pixelBuffer
            // byteCount decides the size, e.g. a 1280x720 ARGB_8888 bitmap needs 1280*720*4 =
            // 3,686,400 bytes.
            if (pixels == null || pixels.size != bitmap.byteCount) {
                pixels = ByteArray(bitmap.byteCount)
                Logger.d(TAG, "create byte array:size=${bitmap.byteCount}")
                pixelBuffer = pixels
            }
            bitmap.copyPixelsToBuffer(ByteBuffer.wrap(pixels))
            return Triple(pixels, bitmap.width, bitmap.height)
        }
        return null
    }

    private fun copyImageBytes(image: Image?): ByteArray? {
        var pixels: ByteArray? = null
        if (image?.planes == null || image.planes?.isEmpty() == true) {
            // do nothing
        } else {
            val plane = image.planes[0]
            val imageWidth = image.width
            val imageHeight = image.height
            // Example: width 1000, pixelStride 4, rowStride 4096 gives padding 96 bytes,
            // rowPadding 24 pixels.
            val padding = plane.rowStride - plane.pixelStride * imageWidth
            val rowPadding = padding / plane.pixelStride

            pixels = rawBuffer
            // rawBuffer is sized to the whole plane, row padding included.
            if (pixels == null || pixels.size != plane.buffer.remaining()) {
                pixels = ByteArray(plane.buffer.remaining())
                Logger.d(TAG, "row padding=$rowPadding")
                rawBuffer = pixels
            }

            if (rowPadding == 0) {
                // With no padding the plane bytes are already tightly packed and the raw array is
                // returned as is.
                plane.buffer[pixels]
            } else {
                plane.buffer[pixels]
                var tempBuffer = pixelBuffer
                if (pixelBuffer == null || tempBuffer!!.size != imageWidth * imageHeight * 4) {
                    tempBuffer = ByteArray(imageWidth * imageHeight * 4)
                    pixelBuffer = tempBuffer
                }
                // Each row is copied without its padding; in the example above, row i is read from
                // offset i*4096 and written to i*4000, 4 bytes per pixel as in RGBX_8888.
                for (i in 0 until imageHeight) {
                    System.arraycopy(pixels, i * (imageWidth + rowPadding) * 4, tempBuffer!!, i * imageWidth * 4, imageWidth * 4)
                }
                // The returned array is pixelBuffer, the same array the player paths fill.
                pixels = tempBuffer
            }
        }
        return pixels
    }

    private fun imageToBitmap(image: Image): Bitmap? {
        if (image.planes == null || image.planes.isEmpty()) {
            return null
        }
        val buffer = image.planes[0].buffer
        val pixelStride = image.planes[0].pixelStride
        val rowStride = image.planes[0].rowStride
        val rowPadding = rowStride - pixelStride * image.width
        // The width includes the padding pixels, so padding shows up as extra columns on the right
        // edge.
        val bitmap = Bitmap.createBitmap(
                image.width + rowPadding / pixelStride,
                image.height,
                Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(buffer)
        buffer.flip()
        return bitmap
    }

    protected fun setupImageReader(width: Int, height: Int, horizontalFlip: Boolean, verticalFlip: Boolean) {
        this.horizontalFlip = horizontalFlip
        this.verticalFlip = verticalFlip
        // maxImages is 1, so each acquired image must be closed before another can be acquired.
        val imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBX_8888, 1)
        imageReader.setOnImageAvailableListener(imageListener, handler)
        this.imageReader = imageReader
    }

    fun bindPlayer(player: IPlayer?, playerClass: Class<out IPlayer>) {
        this.player = player
        this.playerClass = playerClass
    }

    /**
     * Null before init and after release, so the player has no surface to draw into then.
     */
    override fun getSurface(): Surface? {
        val reader = imageReader
        return if (reader != null) {
            reader.surface
        } else {
            null
        }
    }

    override fun getTexture(): T? {
        return renderer.getTexture()
    }

    /**
     * The reader is created before the renderer is initialised, and only the application context
     * is kept.
     */
    override fun init(context: Context, width: Int, height: Int, horizontalFlip: Boolean, verticalFlip: Boolean, isLinearColorSpace: Boolean, callback: () -> Unit) {
        appContext = context.applicationContext
        setupImageReader(width, height, horizontalFlip, verticalFlip)
        renderer.init(context, width, height, isLinearColorSpace, callback)
    }

    override fun onVideoSizeChanged(width: Int, height: Int) {
    }

    override fun release() {
        if (imageReader != null) {
            // The listener is detached and pending handler messages removed before closing, so no
            // queued callback runs against the closed reader.
            imageReader?.setOnImageAvailableListener(null, null)
            handler.removeCallbacksAndMessages(null)
            imageReader?.close()
            imageReader = null
        }
        renderer.release()
        // The cached mapping is unmapped only on API 27+, the same levels on which it can be
        // created.
        if (Build.VERSION.SDK_INT >= 27) {
            val buffer = sharedBuffer
            if (buffer != null) {
                Logger.d(TAG, "shared memory unmap")
                SharedMemory.unmap(buffer)
                sharedBuffer = null
            }
        }
        pixelBuffer = null
        rawBuffer = null
        System.gc()
    }

    /**
     * With directRender each frame was already drawn in the listener, so this call does nothing;
     * otherwise the renderer draws the frame data it was last offered.
     */
    override fun drawFrame() {
        if (!directRender) {
            renderer.drawFrame()
        }
    }

    companion object {
        private const val TAG = "ReadDrawMediator"
    }
}
