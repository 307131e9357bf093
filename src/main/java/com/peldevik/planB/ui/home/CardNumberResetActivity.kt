/*
 * Lets a user edit the six card counts and the hide-change-record switch of one plan, then sends
 * the edited plan to the server. A CardChangeRequest arrives as an intent extra. onCreate copies
 * it into the edit fields, and onClick steps those fields up or down through add and reduce. When
 * Save is chosen, number reads each field back into the same request object before the async call.
 * A success status posts a refresh event and closes the screen; every other outcome leaves the
 * screen open with a toast.
 */
package com.peldevik.planB.ui.home

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.Toast

import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.ui.main.AbsPlanFragment
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RetrofitManager

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CardNumberResetActivity : AbsBaseActivity(), View.OnClickListener {

    /**
     * The request being edited, taken from the intent in onCreate and changed in place on save.
     * The later uses of !! depend on onCreate having already finished the screen when this is
     * null.
     */
    private var planChanged: CardChangeRequest? = null

    // 紅
    private var redCardNumberEditText: EditText? = null
    // 黃
    private var yellowCardNumberEditText: EditText? = null
    // 藍
    private var blueCardNumberEditText: EditText? = null
    // 紫
    private var purpleCardNumberEditText: EditText? = null
    // 黑
    private var blackCardNumberEditText: EditText? = null
    // 灰
    private var grayCardNumberEditText: EditText? = null
    // 隱藏改卡記錄
    private var hideCardChangeNumberSwitch: Switch? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_card_number_reset
    }

    /**
     * The extra must be written under EXTRA_PLAN_CHANGE, as start does; without it the screen
     * shows a toast and closes before any views are bound.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle("更改卡牌")
        planChanged = intent.getParcelableExtra(EXTRA_PLAN_CHANGE)
        if (planChanged == null) {
            Toast.makeText(this, "未知错误", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        redCardNumberEditText = findViewById(R.id.et_red_card)
        redCardNumberEditText?.setText(planChanged!!.cardRed.toString())
        yellowCardNumberEditText = findViewById(R.id.et_yellow_card)
        yellowCardNumberEditText?.setText(planChanged!!.cardYellow.toString())
        blueCardNumberEditText = findViewById(R.id.et_blue_card)
        blueCardNumberEditText?.setText(planChanged!!.cardBlue.toString())
        purpleCardNumberEditText = findViewById(R.id.et_purple_card)
        purpleCardNumberEditText?.setText(planChanged!!.cardPurple.toString())
        blackCardNumberEditText = findViewById(R.id.et_black_card)
        blackCardNumberEditText?.setText(planChanged!!.cardBlack.toString())
        // The gray field is loaded from cardReset, and save writes it back there. cardGreen is
        // never shown, so it is sent back unchanged.
        grayCardNumberEditText = findViewById<EditText>(R.id.et_gray_card)
        grayCardNumberEditText?.setText(planChanged!!.cardReset.toString())
        hideCardChangeNumberSwitch = findViewById(R.id.sw_hide_card_change_number)
        // The switch is on when the flag is "0". Save turns the switch back into "0" or "1", so
        // the two mappings have to stay opposite.
        hideCardChangeNumberSwitch?.isChecked = planChanged?.changeCardLogShowFlag == "0"
    }

    /**
     * Steps a field down by one and never goes below zero. Blank text counts as zero. For example,
     * "3" becomes "2", while "0" gives -1, which is clamped and written back as "0".
     */
    private fun reduce(editText: EditText?) {
        val number = if (!editText?.text?.toString().isNullOrBlank()) {
            editText!!.text.toString().toInt() - 1
        } else {
            0
        }
        editText?.setText(if (number >= 0) number.toString() else 0.toString())
    }

    /**
     * Steps a field up by one with no upper limit, so "4" becomes "5". A blank field is set to "0"
     * rather than stepped to 1.
     */
    private fun add(editText: EditText?) {
        val number = if (!editText?.text?.toString().isNullOrBlank()) {
            editText!!.text.toString().toInt() + 1
        } else {
            0
        }
        editText?.setText(number.toString())
    }

    /**
     * Reads a field as an Int for saving, and blank text gives 0. Unlike reduce, it does not clamp
     * the value.
     */
    fun number(editText: EditText?): Int {
        return if (!editText?.text?.toString().isNullOrBlank()) {
            editText!!.text.toString().toInt()
        } else {
            0
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.card_change_save_menu, menu)
        return true
    }

    /**
     * Any item, including Save, still falls through to the superclass handler at the end.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_save -> {
                // The dialog has an empty title, and it stays up until one of the callbacks below
                // dismisses it.
                val dialog = ProgressDialog.show(this, "", "请求中", true)
                // All fields are copied into planChanged before the request is built, so the
                // server receives the values shown on screen at the moment of tapping.
                planChanged?.cardRed = number(redCardNumberEditText)
                planChanged?.cardYellow = number(yellowCardNumberEditText)
                planChanged?.cardBlue = number(blueCardNumberEditText)
                planChanged?.cardPurple = number(purpleCardNumberEditText)
                planChanged?.cardBlack = number(blackCardNumberEditText)
                planChanged?.cardReset = number(grayCardNumberEditText)
                planChanged?.changeCardLogShowFlag =
                    if (hideCardChangeNumberSwitch?.isChecked == true) "0"
                    else "1"
                val planService = RetrofitManager.createService(
                    RetrofitManager.URL,
                    PlanService::class.java
                )
                // enqueue runs asynchronously. Exactly one of onFailure or onResponse runs for
                // this call, and each path dismisses the dialog.
                planService.adminChangeCardNumberPlan(planChanged!!)
                    .enqueue(object : Callback<BaseResponse> {
                        // This runs when no HTTP response arrived at all, for example a network
                        // error. The screen stays open with its edits so the user can save again.
                        override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                            Log.e(TAG, "onFailure", t)
                            dialog.dismiss()
                            Toast.makeText(
                                this@CardNumberResetActivity,
                                "请求失败${t.localizedMessage}",
                                Toast.LENGTH_LONG
                            ).show()
                        }

                        override fun onResponse(
                            call: Call<BaseResponse>,
                            response: Response<BaseResponse>
                        ) {
                            dialog.dismiss()
                            // HTTP success alone is not enough, because the body's own status
                            // field must also match HTTP_SUCCESS_CODE.
                            if (response.isSuccessful) {
                                val body = response.body()!!
                                if (body.status == HTTP_SUCCESS_CODE) {
                                    // The refresh event is posted before finish so that plan lists
                                    // subscribed to it can reload the changed counts.
                                    EventBus.getDefault().post(AbsPlanFragment.RefreshEvent())
                                    finish()
                                } else {
                                    Toast.makeText(
                                        this@CardNumberResetActivity,
                                        "${body.message} (code ${body.status})",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            } else {
                                // This branch handles a non-2xx HTTP response. It only logs and
                                // shows the code.
                                Log.e(
                                    TAG,
                                    "onResponse failure ${response.code()}"
                                )
                                Toast.makeText(
                                    this@CardNumberResetActivity,
                                    "服务器错误 HTTP code ${response.code()}",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    })
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Each color has a reduce and an add button, told apart by view id. Ids not listed here are
     * ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            // 紅
            R.id.tv_red_card_number_reduce -> {
                reduce(redCardNumberEditText)
            }
            R.id.tv_red_card_number_add -> {
                add(redCardNumberEditText)
            }
            // 黃
            R.id.tv_yellow_card_number_reduce -> {
                reduce(yellowCardNumberEditText)
            }
            R.id.tv_yellow_card_number_add -> {
                add(yellowCardNumberEditText)
            }
            // 藍
            R.id.tv_blue_card_number_reduce -> {
                reduce(blueCardNumberEditText)
            }
            R.id.tv_blue_card_number_add -> {
                add(blueCardNumberEditText)
            }
            // 紫
            R.id.tv_purple_card_number_reduce -> {
                reduce(purpleCardNumberEditText)
            }
            R.id.tv_purple_card_number_add -> {
                add(purpleCardNumberEditText)
            }
            // 黑
            R.id.tv_black_card_number_reduce -> {
                reduce(blackCardNumberEditText)
            }
            R.id.tv_black_card_number_add -> {
                add(blackCardNumberEditText)
            }
            // 灰
            R.id.tv_gray_card_number_reduce -> {
                reduce(grayCardNumberEditText)
            }
            R.id.tv_gray_card_number_add -> {
                add(grayCardNumberEditText)
            }
        }
    }

    /**
     * The request body for the card-count change, also passed between screens as a Parcelable.
     * Each count is paired with a string flag, except red and green.
     */
    data class CardChangeRequest(
        var planId: String,
        var cardRed: Int,
        var cardYellowFlag: String,
        var cardYellow: Int,
        var cardBlueFlag: String,
        var cardBlue: Int,
        var cardPurpleFlag: String,
        var cardPurple: Int,
        var cardBlackFlag: String,
        var cardBlack: Int,
        var cardGreen: Int,
        var cardResetFlag: String,
        var cardReset: Int,
        var changeCardLogShowFlag: String = "0"
    ) : Parcelable {
        /**
         * Fields are read back in exactly the order writeToParcel writes them. Adding, removing or
         * reordering a field in only one of the two methods shifts every later value. A null
         * string falls back to "" for planId, "1" for the flags and "0" for changeCardLogShowFlag.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readInt(),
            parcel.readString() ?: "1",
            parcel.readInt(),
            parcel.readString() ?: "1",
            parcel.readInt(),
            parcel.readString() ?: "1",
            parcel.readInt(),
            parcel.readString() ?: "1",
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString() ?: "1",
            parcel.readInt(),
            parcel.readString() ?: "0"
        ) {
        }

        /**
         * This write order is the wire format that the Parcel constructor above reads back.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(planId)
            parcel.writeInt(cardRed)
            parcel.writeString(cardYellowFlag)
            parcel.writeInt(cardYellow)
            parcel.writeString(cardBlueFlag)
            parcel.writeInt(cardBlue)
            parcel.writeString(cardPurpleFlag)
            parcel.writeInt(cardPurple)
            parcel.writeString(cardBlackFlag)
            parcel.writeInt(cardBlack)
            parcel.writeInt(cardGreen)
            parcel.writeString(cardResetFlag)
            parcel.writeInt(cardReset)
            parcel.writeString(changeCardLogShowFlag)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The companion is named CREATOR because Android's Parcelable support looks up a static
         * field with that exact name.
         */
        companion object CREATOR : Parcelable.Creator<CardChangeRequest> {
            override fun createFromParcel(parcel: Parcel): CardChangeRequest {
                return CardChangeRequest(parcel)
            }

            override fun newArray(size: Int): Array<CardChangeRequest?> {
                return arrayOfNulls(size)
            }
        }
    }

    companion object {
        const val EXTRA_PLAN_CHANGE = "extra_plan_change"
        const val TAG = "CardNumberResetActivity"

        /**
         * Launches the screen with the request stored under the key that onCreate reads.
         */
        fun start(context: Context, planChanged: CardChangeRequest) {
            context.startActivity(Intent(context, CardNumberResetActivity::class.java).apply {
                putExtra(EXTRA_PLAN_CHANGE, planChanged)
            })
        }
    }
}
