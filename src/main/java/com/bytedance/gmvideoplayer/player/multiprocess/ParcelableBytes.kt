/*
 * Carries a byte array across Binder as a Parcelable: writeToParcel sends size and then the first
 * size bytes of data, and the receiving side allocates an array of exactly that length.
 */
package com.bytedance.gmvideoplayer.player.multiprocess

import android.os.Parcel
import android.os.Parcelable

class ParcelableBytes(val data: ByteArray) : Parcelable {
    var size: Int = data.size

    constructor(size: Int) : this(ByteArray(size))
    /**
     * readByteArray throws unless the stored length equals data.size, and both come from the same
     * written size.
     */
    constructor(parcel: Parcel) : this(parcel.readInt()) {
        parcel.readByteArray(data)
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeInt(size)
        parcel?.writeByteArray(data, 0, size)
    }

    override fun describeContents(): Int {
        return 0
    }

    class BytesCreator : Parcelable.Creator<ParcelableBytes> {
        override fun createFromParcel(parcel: Parcel): ParcelableBytes =
            parseParcel(parcel)

        fun parseParcel(p: Parcel): ParcelableBytes =
            ParcelableBytes(p)

        override fun newArray(size: Int): Array<out ParcelableBytes?> =
            newBufferArray(size)

        fun newBufferArray(size: Int): Array<out ParcelableBytes?> =
            arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR = BytesCreator()
    }
}
