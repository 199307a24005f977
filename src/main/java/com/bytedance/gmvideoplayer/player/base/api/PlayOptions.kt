package com.bytedance.gmvideoplayer.player.base.api

import android.os.Parcel
import android.os.Parcelable

/**
 * Options given with a URL; they cross to the player process with it.
 */
class PlayOptions : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PlayOptions> {
            override fun createFromParcel(parcel: Parcel) = PlayOptions()

            override fun newArray(size: Int) = arrayOfNulls<PlayOptions>(size)
        }
    }
}
