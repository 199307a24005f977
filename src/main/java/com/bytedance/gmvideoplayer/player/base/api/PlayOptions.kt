package com.bytedance.gmvideoplayer.player.base.api

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

/**
 * Options given with a URL; they cross to the player process with it.
 */
class PlayOptions(val extras: Bundle = Bundle()) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeBundle(extras)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PlayOptions> {
            override fun createFromParcel(parcel: Parcel) =
                PlayOptions(parcel.readBundle(PlayOptions::class.java.classLoader) ?: Bundle())

            override fun newArray(size: Int) = arrayOfNulls<PlayOptions>(size)
        }
    }
}
