/*
 * Carries one frame's size and shared memory through a Parcel: writeToParcel writes width, height
 * and then the memory, and CREATOR reads them back in that same order, so the two must change
 * together.
 */
package com.bytedance.gmvideoplayer.player.base.api

import android.os.Parcel
import android.os.Parcelable
import android.os.SharedMemory

/**
 * One video frame, width x height, in shared memory so that it crosses processes without a copy.
 */
class FrameBuffer(private val width: Int, private val height: Int, private val memory: SharedMemory?) : Parcelable {
    fun width(): Int = width

    fun height(): Int = height

    fun sharedMemory(): SharedMemory? = memory

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(width)
        parcel.writeInt(height)
        parcel.writeParcelable(memory, flags)
    }

    /**
     * Marks the parcel as holding a file descriptor only when memory is present, since a
     * SharedMemory crosses as one.
     */
    override fun describeContents(): Int = if (memory != null) Parcelable.CONTENTS_FILE_DESCRIPTOR else 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FrameBuffer> {
            override fun createFromParcel(parcel: Parcel) = FrameBuffer(
                parcel.readInt(), parcel.readInt(),
                parcel.readParcelable(SharedMemory::class.java.classLoader, SharedMemory::class.java)
            )

            override fun newArray(size: Int) = arrayOfNulls<FrameBuffer>(size)
        }
    }
}
