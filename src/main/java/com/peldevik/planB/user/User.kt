/*
 * Holds one user's account, profile and VIP data and makes it Parcelable so it can be passed
 * between Android components. The secondary constructor rebuilds the object by reading a Parcel in
 * exactly the order writeToParcel writes it. Android finds that constructor through the CREATOR
 * companion. Gson also reads and writes this class, where imUser maps to the JSON key hxUser.
 */
package com.peldevik.planB.user

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Fields with boxed nullable types such as Double?, Int? and Long? may be absent, while inviteNum,
 * vipDate, age, vipStartDate and createDate are non-null and default to 0.
 */
class User(

    var phone: String? = null,
    var smsCode: String? = null,

    var userId: String? = null,
    var userCode: String? = null,
    var userName: String? = null,
    var balance: Double? = null,
    var role: String? = null,
    var vipDays: Int? = null,
    var propNum: Int? = null,
    var inviteCode: String? = null,
    //邀请码数量
    var inviteNum: Int = 0,
    var vipDate: Long = 0,



    //用户头像
    var headImg: String? = null,
    //性别
    var gender: String? = null,
    //国家
    var country:String? = null,
    //地区
    var area:String? = null,
    //年龄
    var age: Int = 0,
    //生日
    var birth: Long? = null,
    val bltFlag:String? = null,
    //开通VIP日期
    val vipStartDate:Long = 0,
    //创建日期
    val createDate:Long = 0,

    @field:SerializedName("hxUser")
    var imUser: ImUser? = null,
    var phoneCode: String? = null,
    var noticeFlag:String? = null,
    var sexOrientation: String? = null,
    var vipLogo: Int? = null,
    var lastLoginDate: Long? = null


) : Parcelable {
    /**
     * Reads fields in the same sequence writeToParcel writes them, so inserting, removing or
     * reordering a field on one side shifts every later read. Nullable numbers go through
     * readValue, which returns null where null was written; as? then keeps a null balance as null
     * and a written 3.5 as 3.5.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readInt(),
        parcel.readLong(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readParcelable(ImUser::class.java.classLoader),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Long::class.java.classLoader) as? Long) {
    }

    /**
     * Nullable numbers use writeValue, which records a type tag so null survives, while non-null
     * Int and Long fields use writeInt and writeLong directly; imUser is written as a nested
     * Parcelable.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(phone)
        parcel.writeString(smsCode)
        parcel.writeString(userId)
        parcel.writeString(userCode)
        parcel.writeString(userName)
        parcel.writeValue(balance)
        parcel.writeString(role)
        parcel.writeValue(vipDays)
        parcel.writeValue(propNum)
        parcel.writeString(inviteCode)
        parcel.writeInt(inviteNum)
        parcel.writeLong(vipDate)
        parcel.writeString(headImg)
        parcel.writeString(gender)
        parcel.writeString(country)
        parcel.writeString(area)
        parcel.writeInt(age)
        parcel.writeValue(birth)
        parcel.writeString(bltFlag)
        parcel.writeLong(vipStartDate)
        parcel.writeLong(createDate)
        parcel.writeParcelable(imUser, flags)
        parcel.writeString(phoneCode)
        parcel.writeString(noticeFlag)
        parcel.writeString(sexOrientation)
        parcel.writeValue(vipLogo)
        parcel.writeValue(lastLoginDate)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up the object named CREATOR when unparcelling, and newArray hands back a
     * null-filled array for the framework to fill.
     */
    companion object CREATOR : Parcelable.Creator<User> {
        override fun createFromParcel(parcel: Parcel): User {
            return User(parcel)
        }

        override fun newArray(size: Int): Array<User?> {
            return arrayOfNulls(size)
        }
    }
}
