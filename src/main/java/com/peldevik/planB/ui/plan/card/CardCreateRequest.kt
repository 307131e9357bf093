/*
 * Collects every field of a card-plan creation request, each starting from a default, and lets the
 * request cross screens as a Parcelable. The whole object is written into the parcel as one Gson
 * JSON string, and a new instance is read back from that same string. Any property added to the
 * constructor travels this way with no parcel code to change, as long as Gson can serialize it.
 * Nothing checks the values here: min/max pairs and flag strings are sent exactly as they were
 * set.
 */
package com.peldevik.planB.ui.plan.card

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * Body of /plan-manage/create-card-plan, filled by the two card creation steps. The card ranges
 * start at the sliders' starting values, since nothing is written until a control is touched.
 * Travels between the steps as a Parcelable (its JSON form).
 */
data class CardCreateRequest(
    var planType: String? = "1",
    var createUser: String? = null,
    var createUserRole: String? = null,
    var codeType: String? = null,
    var bltAddress: String? = null,
    var propFlag: String? = "0",
    var propNum: Int? = 1,
    var safeLock: String? = null,
    var planModel: String? = null,
    var manager: String? = null,
    var planUser: String? = null,
    var unlockRole: String? = null,
    var planLevel: Int? = 1,
    var planLimitTime: Int? = 30,
    var planLimitTimeFlag: String? = "1",
    var planIntervalMax: Int = 0,
    var cardAccumulateFlag: String? = "1",
    var cardRedMin: Int = 1,
    var cardRedMax: Int = 120,
    var cardYellowFlag: String? = "0",
    var cardYellowMin: Int = 1,
    var cardYellowMax: Int = 80,
    var cardYellowEffectMin: Int = 0,
    var cardYellowEffectMax: Int = 40,
    var cardBlueFlag: String? = "0",
    var cardBlueMin: Int = 1,
    var cardBlueMax: Int = 80,
    var cardBlueEffectMin: Int = 0,
    var cardBlueEffectMax: Int = 40,
    var cardPurpleFlag: String? = "0",
    var cardPurpleMin: Int = 1,
    var cardPurpleMax: Int = 80,
    var cardBlackFlag: String? = "0",
    var cardBlackMin: Int = 1,
    var cardBlackMax: Int = 40,
    var cardResetFlag: String? = "0",
    var cardResetMin: Int = 1,
    var cardResetMax: Int = 40,
    var cardGreenMin: Int = 1,
    var cardGreenMax: Int = 80,
    var endCardNumNeed: Int = 1,
    var cardCustom1Flag: String? = "0",
    var cardCustom1Name: String? = null,
    var cardCustom1Info: String? = null,
    var cardCustom1Min: Int = 1,
    var cardCustom1Max: Int = 100,
    var cardCustom2Flag: String? = "0",
    var cardCustom2Name: String? = null,
    var cardCustom2Info: String? = null,
    var cardCustom2Min: Int = 1,
    var cardCustom2Max: Int = 100,
    var cardCustom3Flag: String? = "0",
    var cardCustom3Name: String? = null,
    var cardCustom3Info: String? = null,
    var cardCustom3Min: Int = 1,
    var cardCustom3Max: Int = 100,
    var cardCustom4Flag: String? = "0",
    var cardCustom4Name: String? = null,
    var cardCustom4Info: String? = null,
    var cardCustom4Min: Int = 1,
    var cardCustom4Max: Int = 100,
    var cardCustom5Flag: String? = "0",
    var cardCustom5Name: String? = null,
    var cardCustom5Info: String? = null,
    var cardCustom5Min: Int = 1,
    var cardCustom5Max: Int = 100,
    var showProbability: String? = "0",
    var showDetail: String? = "1",
    var showType: String? = "1",
    var showTypeRate: Int? = null,
    var showTypeTimes: Int? = null,
    var showPunish: String? = "0",
    var temporaryUnlock: String? = "0",
    var unlockType: String? = null,
    var unlockLimitRate: Int? = 0,
    var unlockLimitTimes: Int? = 0,
    var unlockPropFlag: String? = null,
    var unlockPropNum: Int = 0,
    var unlockPunish: String? = null,
    var unlockTime: Int? = null,
    var frozenPumpCard: String? = null,
    var changeCard: String? = null,
    var restartCard: String? = null,
    var addPumpCard: String? = null,
) : Parcelable {

    // The parcel holds exactly one string, which is what createFromParcel reads back, and flags
    // are ignored. Gson leaves out null properties by default. Because every constructor parameter
    // has a default, the rebuilt object takes its defaults for anything absent from the JSON. So a
    // nullable field set to null comes back with its default: propNum set to null returns as 1,
    // while createUser stays null.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(Gson().toJson(this))
    }

    // No file descriptors are written, so there are no special contents to report.
    override fun describeContents(): Int = 0

    // Naming the companion CREATOR gives the class the static CREATOR field that Parcelable looks
    // up when it rebuilds the object.
    companion object CREATOR : Parcelable.Creator<CardCreateRequest> {
        override fun createFromParcel(parcel: Parcel): CardCreateRequest =
            Gson().fromJson(parcel.readString(), CardCreateRequest::class.java)

        /**
         * Array slots start as null and are filled by the Parcelable machinery.
         */
        override fun newArray(size: Int): Array<CardCreateRequest?> = arrayOfNulls(size)
    }
}
