/*
 * Carries the settings for creating a timed plan and lets them travel between Android components
 * as a Parcelable. The secondary constructor rebuilds an object by reading fields in exactly the
 * order writeToParcel writes them, so the two lists must stay in step. The CREATOR companion is
 * the entry point Android uses to rebuild instances and arrays. A round trip is lossy in fixed
 * ways: null Int fields come back as 0, and some null String fields come back as "".
 */
package com.peldevik.planB.ui.plan.time

import android.os.Parcel
import android.os.Parcelable

/**
 * Every property has a default, so a request can be built empty and filled in field by field; the
 * defaults are what a new plan starts with before the user changes anything.
 */
data class TimeCreateRequest(
    var planType: String? = "2",
    var propFlag: String? = "0",
    var propNum: Int? = 1,
    var planIntervalMin: Int? = null,     // 抽取区间最小
    var planIntervalMax: Int? = null,     // 抽取区间最大
    var showCountDown: String? = null,    // 显示倒计时
    var endCountDown: String = "2",           // 结束倒计时
    var hideCountDown: String? = null,    // 隐藏倒计时
    var changeCountDown: String? = null,  // 修改倒计时
    var frozenCountDown: String? = null, // 自动结束冰冻锁时间
    var createUser: String? = null,        // 创建用户
    var createUserRole: String? = null,  // 创建用户角色
    var planStoreFlag: String? = "0",            // 是否从商店创建
    var temporaryUnlock: String? = "0",        // 是否允许临时解锁
    var unlockRole: String? = null,      // 解锁用户角色
    var unlockTime: Int? = null,        // 解锁时间
    var unlockType: String? = null,        // 解锁类型
    var unlockLimitRate: Int? = 0,    // 解锁概率限制
    var unlockLimitTimes: Int? = 0,   // 解锁次数限制
    var unlockPunish: String? = null,      // 惩罚
    var planSectors: List<Sector>? = null,      // 区间集合
    var codeType: String? = "2",                 // 锁的类型
    var unlockPropFlag: String? = null,    // 有无解锁道具
    var unlockPropNum: Int? = 0,
    var showTimeType: String? = "1",         // 区间显示类型
    var showType: String? = "1",                  // 显示类型
    var showTypeTimes: Int? = null,     // 次数惩罚
    var showTypeRate: Int? = null,         // 概率惩罚
    var showPunish: String? = "0",              // 是否开启惩罚
    var storeName: String? = null,        // 商店名称
    var forceUnlockFlag: String? = null,   // 强制解锁
    var manager: String? = null,         // 管理者用户id
    var planModel: String? = null,               // 管理模式
    var planUser: String? = null,                // 被管理者用户id
    var planLevel: Int? = 1,
    var planLimitTime: Int? = 30,
    var planLimitTimeFlag: String? = "1",
    var safeLock: String? = null,
    var bltAddress: String? = null
):Parcelable{
    // Reads values positionally, mirroring writeToParcel one for one; adding, removing or
    // reordering a field on only one side shifts every later read. Positions using ?: ""
    // (planType, propFlag, endCountDown, createUser, createUserRole, showTimeType, showType,
    // showPunish, storeName) turn a written null into "". endCountDown needs it because that
    // property is non-null.
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.createTypedArrayList(Sector.CREATOR),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    // Writes 39 values in declaration order; the constructor above depends on this exact sequence.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(planType)
        parcel.writeString(propFlag)
        // Int fields cannot be written as null, so null is stored as 0. For example, a
        // planIntervalMin of null is read back as 0, not null.
        parcel.writeInt(propNum ?: 0)
        parcel.writeInt(planIntervalMin ?: 0)
        parcel.writeInt(planIntervalMax ?: 0)
        parcel.writeString(showCountDown)
        parcel.writeString(endCountDown)
        parcel.writeString(hideCountDown)
        parcel.writeString(changeCountDown)
        parcel.writeString(frozenCountDown)
        parcel.writeString(createUser)
        parcel.writeString(createUserRole)
        parcel.writeString(planStoreFlag)
        parcel.writeString(temporaryUnlock)
        parcel.writeString(unlockRole)
        parcel.writeInt(unlockTime ?: 0)
        parcel.writeString(unlockType)
        parcel.writeInt(unlockLimitRate ?: 0)
        parcel.writeInt(unlockLimitTimes ?: 0)
        parcel.writeString(unlockPunish)
        // writeTypedList records a null list with a marker, so createTypedArrayList returns null
        // again; non-null elements are written through Sector's own Parcelable code.
        parcel.writeTypedList(planSectors)
        parcel.writeString(codeType)
        parcel.writeString(unlockPropFlag)
        parcel.writeInt(unlockPropNum ?: 0)
        parcel.writeString(showTimeType)
        parcel.writeString(showType)
        parcel.writeInt(showTypeTimes ?: 0)
        parcel.writeInt(showTypeRate ?: 0)
        parcel.writeString(showPunish)
        parcel.writeString(storeName)
        parcel.writeString(forceUnlockFlag)
        parcel.writeString(manager)
        parcel.writeString(planModel)
        parcel.writeString(planUser)
        parcel.writeInt(planLevel ?: 0)
        parcel.writeInt(planLimitTime ?: 0)
        parcel.writeString(planLimitTimeFlag)
        parcel.writeString(safeLock)
        parcel.writeString(bltAddress)
    }

    // Returns 0 because no field holds a file descriptor.
    override fun describeContents(): Int {
        return 0
    }

    // The companion must be named CREATOR and implement Parcelable.Creator, or Android cannot
    // rebuild the object from a parcel.
    companion object CREATOR : Parcelable.Creator<TimeCreateRequest> {
        override fun createFromParcel(parcel: Parcel): TimeCreateRequest {
            return TimeCreateRequest(parcel)
        }

        /**
         * Returns an all-null array of the given size, which the framework fills when it reads a
         * parcelled array.
         */
        override fun newArray(size: Int): Array<TimeCreateRequest?> {
            return arrayOfNulls(size)
        }
    }

}
