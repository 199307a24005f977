package com.bytedance.gmvideoplayer.player.multiprocess.main

import com.bytedance.gmvideoplayer.player.base.api.DataSource
import com.bytedance.gmvideoplayer.player.multiprocess.BufferSourceFactory
import com.bytedance.gmvideoplayer.player.multiprocess.ParcelableBytes

class BufferReader(private val source: DataSource): BufferSourceFactory.BufferSourceBase() {
    private var cachedBuffer: ParcelableBytes? = null
    
    override fun getSize(): Long = source.getSize()

    /**
     * reserved is unused. The returned buffer is the shared cached one, so the next read may
     * overwrite its contents.
     */
    override fun read(position: Long, reserved: Int, count: Int): ParcelableBytes {
        var buffer = cachedBuffer
        
        // The cached buffer is only reused when it can hold the requested count
        if (buffer?.data?.size?.let { it < count } != false) {
            buffer = null
        }

        return if (buffer == null) {
            buffer = ParcelableBytes(count)
            cachedBuffer = buffer
            // size holds the count read reports, so only that many bytes cross the parcel.
            buffer.size = source.read(position, buffer.data, 0, count)
            
            buffer
        } else {
            buffer.size = source.read(position, buffer.data, 0, count)
            
            buffer
        }
    }

    override fun close() {
        source.close()
    }
}
