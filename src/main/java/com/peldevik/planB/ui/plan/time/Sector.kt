/*
 * Holds a sort, an effect and an effectTime value as an immutable record that can be passed
 * between Android components as a Parcelable.
 */
package com.peldevik.planB.ui.plan.time

import android.os.Parcel
import android.os.Parcelable

data class Sector(
    val sort: String,
    val effect: String,
    val effectTime: Int

) : Parcelable{

    /**
     * Fields are read in the order writeToParcel writes them, two strings and then an int. A null
     * string that is read back becomes an empty string.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(sort)
        parcel.writeString(effect)
        parcel.writeInt(effectTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Sector> {
        override fun createFromParcel(parcel: Parcel): Sector {
            return Sector(parcel)
        }

        override fun newArray(size: Int): Array<Sector?> {
            return arrayOfNulls(size)
        }
    }
}
