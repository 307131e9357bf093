/*
 * Carries an account, hxUuid, nickName and password between Android components through a Parcel,
 * with the fields read back in the order they were written.
 */
package com.peldevik.planB.user

import android.os.Parcel
import android.os.Parcelable

data class ImUser(var account: String, var hxUuid: String, var nickName: String, var password: String) : Parcelable {
    /**
     * Reads in the same order writeToParcel writes, so reordering either side swaps fields; a null
     * string becomes an empty one.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(account)
        parcel.writeString(hxUuid)
        parcel.writeString(nickName)
        parcel.writeString(password)
    }

    /**
     * Zero means no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ImUser> {
        override fun createFromParcel(parcel: Parcel): ImUser {
            return ImUser(parcel)
        }

        override fun newArray(size: Int): Array<ImUser?> {
            return arrayOfNulls(size)
        }
    }
}
