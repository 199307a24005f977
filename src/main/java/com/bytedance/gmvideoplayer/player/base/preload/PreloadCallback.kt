package com.bytedance.gmvideoplayer.player.base.preload

import android.os.Parcel
import android.os.Parcelable

/**
 * The preload cache: its directory (null for the service's own), its size in bytes and the age of
 * its entries in seconds. Crosses to the player process with startPreload.
 */
class PreloadCallback(val cacheDir: String?, val maxCacheSize: Int, val maxCacheAge: Int) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(cacheDir)
        parcel.writeInt(maxCacheSize)
        parcel.writeInt(maxCacheAge)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PreloadCallback> {
            override fun createFromParcel(parcel: Parcel) =
                PreloadCallback(parcel.readString(), parcel.readInt(), parcel.readInt())

            override fun newArray(size: Int) = arrayOfNulls<PreloadCallback>(size)
        }
    }
}
