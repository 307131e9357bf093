/*
 * Lock record that Gson fills from JSON by the annotated keys and that Android components can pass
 * around as a Parcelable. The secondary constructor rebuilds it from a Parcel by reading fields in
 * the same order that writeToParcel writes them. CREATOR gives the framework access to that
 * constructor.
 */
package com.peldevik.planB.ui.profile.bluetooth.lock

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class BluetoothLock(
    @SerializedName("bltName") val name: String?,
    @SerializedName("bltAddress") val mac: String,
    @SerializedName("bltDate") val bindTime: Long = 0L,
    @SerializedName("bltType") val type: String = BLUETOOTH_LOCK_TYPE_M3,
    @SerializedName("bltId") val id: String? = null,
    @SerializedName("bltToken") val token: String? = null,
    @SerializedName("bltPassword") val passwordHex: String? = null,
    @SerializedName("status") val status: String = "0",
    @SerializedName("statusCN") val statusCN: String? = "",
    @SerializedName("planCode") val planCode: String? = null,
    @SerializedName("frozenNum") val frozenNum: Int? = null,
    @SerializedName("frozenStartDate") val frozenStartDate: Long? = null,
) : Parcelable {

    /**
     * The reads must follow the write order exactly. A null string in a non-null field falls back
     * to a default: a null mac becomes empty and a null status becomes "0". The frozen values come
     * back as 0 rather than null, so a lock sent with frozenNum null arrives with frozenNum 0.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString() ?: "",
        parcel.readLong(),
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString() ?: "0",
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readInt(),
        parcel.readLong(),
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(mac)
        parcel.writeLong(bindTime)
        parcel.writeString(type)
        parcel.writeString(id)
        parcel.writeString(token)
        parcel.writeString(passwordHex)
        parcel.writeString(status)
        parcel.writeString(statusCN)
        parcel.writeString(planCode)
        // Missing frozen values are written as 0
        parcel.writeInt(frozenNum ?: 0)
        parcel.writeLong(frozenStartDate ?: 0L)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BluetoothLock> {
        override fun createFromParcel(parcel: Parcel): BluetoothLock {
            return BluetoothLock(parcel)
        }

        override fun newArray(size: Int): Array<BluetoothLock?> {
            return arrayOfNulls(size)
        }
    }
}
