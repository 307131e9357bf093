/*
 * Shows the invite-reward screen: a bar for the count of successful invites, one general claim
 * button and four tier buttons at 25, 50, 75 and 100 invites. Data comes from
 * InviteAwardViewModel's LiveData into a single observer that redraws every widget from the latest
 * response and stores the pending count in canPickupNum. Taps go through onClick to pickAward,
 * which sends a claim of type "1" to "5" to the server. A claim the server accepts calls invite
 * again, so the observer runs once more and redraws the buttons from the new server state.
 */
package com.peldevik.planB.ui.profile.award

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InviteAwardActivity : AbsBaseActivity(), View.OnClickListener {
    companion object {
        fun start(context: Context) {
            val starter = Intent(context, InviteAwardActivity::class.java)
            context.startActivity(starter)
        }
    }

    /**
     * Created directly with the activity rather than through a provider, so it lives only as long
     * as this activity instance.
     */
    private val inviteAwardViewModel = InviteAwardViewModel()

    /**
     * Pending rewards from the last response that had data; it stays 0 until such a response
     * arrives and sets the day count shown for type "1" claims.
     */
    private var canPickupNum = 0

    override fun getLayoutId() = R.layout.activity_invite_award

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle("邀请有奖")
        val tvInviteNumber = findViewById<TextView>(R.id.tv_invite_number)
        val flInviteNumber = findViewById<View>(R.id.fl_invite_number)
        val flInviteNumberParent = findViewById<View>(R.id.fl_invite_number_parent)
        val ivPickAward25 = findViewById<ImageView>(R.id.tv_pick_award_25)
        val ivPickAward50 = findViewById<ImageView>(R.id.tv_pick_award_50)
        val ivPickAward75 = findViewById<ImageView>(R.id.tv_pick_award_75)
        val ivPickAward100 = findViewById<ImageView>(R.id.tv_pick_award_100)
        val tvGetAward = findViewById<TextView>(R.id.tv_get_award)
        val tvPickAward = findViewById<TextView>(R.id.tv_pick_award)

        // This read of vm is its first access, which creates the LiveData and starts the initial
        // invite request when a user is logged in.
        inviteAwardViewModel.vm?.observe(this, Observer<InviteAwardViewModel.InviteAwardResponse> { response ->
            flInviteNumber.post {
                // The body is posted to the bar's message queue so the parent width read below is
                // taken after layout; a non-success status shows the server message and closes the
                // screen instead of drawing anything.
                if (response.status != HTTP_SUCCESS_CODE) {
                    Toast.makeText(this, "${response.message} (code ${response.status})", Toast.LENGTH_LONG).show()
                    finish()
                    return@post
                }
                // A response without data counts as zero invites, which hides the bar.
                val inviteNum = response.data?.inviteNum ?: 0
                tvInviteNumber.text = "已成功邀请${inviteNum}人"
                // Progress bar width is proportional to the invite count, capped at 100
                with(flInviteNumber.layoutParams) {
                    var num = inviteNum
                    if (num > 100) {
                        num = 100
                    }
                    // Example: 30 invites in a 600 px parent gives 0.3 * 600 = 180 px; 150 invites
                    // is first capped to 100 and fills the whole parent.
                    width = ((num.toFloat() / 100) * flInviteNumberParent.width).toInt()
                    // A width of zero means no invites, so the bar is hidden instead of being
                    // given zero width.
                    if (this.width <= 0) {
                        flInviteNumber.visibility = View.GONE
                    } else {
                        flInviteNumber.visibility = View.VISIBLE
                        flInviteNumber.layoutParams = this
                    }
                }
                response.data?.let { data ->
                    when {
                        inviteNum <= 0 -> {
                            tvPickAward.text = "点击领取"
                            tvPickAward.isEnabled = false
                        }
                        // Enabled only when invites exceed reward1; for example, 5 invites with
                        // reward1 at 2 leaves 3 to claim, while equal counts show as already
                        // claimed.
                        inviteNum - data.reward1 > 0 -> {
                            tvPickAward.text = "点击领取"
                            tvPickAward.isEnabled = true
                        }
                        else -> {
                            tvPickAward.text = "已领取"
                            tvPickAward.isEnabled = false
                        }
                    }
                    when {
                        // Each tier can be tapped only when inviteNum reaches its threshold and
                        // its own field (reward2 for 25, reward3 for 50, reward4 for 75, reward5
                        // for 100) is not positive; otherwise it shows its fixed image. Example:
                        // 60 invites with reward2 at 0 and reward3 at 1 enables only the 25 tier.
                        data.inviteNum < 25 -> {
                            ivPickAward25.isEnabled = false
                            ivPickAward25.setImageResource(R.drawable.ic_invite_award_30)
                        }
                        data.reward2 > 0 -> {
                            ivPickAward25.isEnabled = false
                            ivPickAward25.setImageResource(R.drawable.ic_invite_award_30)
                        }
                        else -> {
                            ivPickAward25.isEnabled = true
                            ivPickAward25.setImageResource(R.drawable.ic_invite_award_pick)
                        }
                    }
                    when {
                        data.inviteNum < 50 -> {
                            ivPickAward50.isEnabled = false
                            ivPickAward50.setImageResource(R.drawable.ic_invite_award_60)
                        }
                        data.reward3 > 0 -> {
                            ivPickAward50.isEnabled = false
                            ivPickAward50.setImageResource(R.drawable.ic_invite_award_60)
                        }
                        else -> {
                            ivPickAward50.isEnabled = true
                            ivPickAward50.setImageResource(R.drawable.ic_invite_award_pick)
                        }
                    }
                    when {
                        data.inviteNum < 75 -> {
                            ivPickAward75.isEnabled = false
                            ivPickAward75.setImageResource(R.drawable.ic_invite_award_90)
                        }
                        data.reward4 > 0 -> {
                            ivPickAward75.isEnabled = false
                            ivPickAward75.setImageResource(R.drawable.ic_invite_award_90)
                        }
                        else -> {
                            ivPickAward75.isEnabled = true
                            ivPickAward75.setImageResource(R.drawable.ic_invite_award_pick)
                        }
                    }
                    when {
                        data.inviteNum < 100 -> {
                            ivPickAward100.isEnabled = false
                            ivPickAward100.setImageResource(R.drawable.ic_invite_award_180)
                        }
                        data.reward5 > 0 -> {
                            ivPickAward100.isEnabled = false
                            ivPickAward100.setImageResource(R.drawable.ic_invite_award_180)
                        }
                        else -> {
                            ivPickAward100.isEnabled = true
                            ivPickAward100.setImageResource(R.drawable.ic_invite_award_pick)
                        }
                    }
                    // This is the same difference the claim button tests, so the text and the type
                    // "1" day count agree with the button state.
                    canPickupNum = data.inviteNum - data.reward1
                    tvGetAward.text = "您有${canPickupNum}份奖励待领取"
                }
            }
        })
    }

    /**
     * Sends one claim of the given type and reports the outcome only through toasts; a claim the
     * server accepts also triggers a reload of the invite data.
     */
    private fun pickAward(userId: String, type: String) {
        RetrofitManager
            .createService(RetrofitManager.URL, UserService::class.java)
            .pickAward(InviteAwardViewModel.PickAwardRequest(userId, type))
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(
                    call: Call<BaseResponse>,
                    response: Response<BaseResponse>
                ) {
                    if (response.isSuccessful) {
                        // An HTTP success is expected to carry a body here.
                        val resp = response.body()!!
                        // The HTTP call can succeed while the server still rejects the claim
                        // through its own status field.
                        if (resp.status != HTTP_SUCCESS_CODE) {
                            Toast.makeText(
                                this@InviteAwardActivity,
                                "${resp.message} (code ${resp.status})",
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            // Type "1" grants 7 days per unclaimed invite, the others a fixed number of days
                            val days = when (type) {
                                "1" -> canPickupNum * 7
                                "2" -> 30
                                "3" -> 60
                                "4" -> 90
                                "5" -> 180
                                else -> 0
                            }
                            // The "1" branch above read canPickupNum, e.g. 3 pending gives 21 days.
                            Toast.makeText(
                                this@InviteAwardActivity,
                                "成功领取vip${days}天",
                                Toast.LENGTH_LONG
                            ).show()
                            // The reload pushes a fresh response through the observer, which
                            // redraws the buttons and resets canPickupNum.
                            inviteAwardViewModel.invite(userId)
                        }
                    } else {
                        // A non-2xx HTTP reply shows only its code, because there is no parsed
                        // body to read.
                        Toast.makeText(
                            this@InviteAwardActivity,
                            "服务器错误 HTTP code ${response.code()}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                // Network or conversion failures end here; no reload happens, so the screen keeps
                // its current state.
                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    Toast.makeText(
                        this@InviteAwardActivity,
                        "请求失败${t.localizedMessage}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
    }

    /**
     * Maps each button to a reward type string; when no user id is available a tap does nothing.
     * tv_ask_for_award opens the invitation screen instead of claiming.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_pick_award -> {
                UserManager.user?.userId?.let { pickAward(it, "1") }
            }
            R.id.tv_pick_award_25 -> {
                UserManager.user?.userId?.let { pickAward(it, "2") }
            }
            R.id.tv_pick_award_50 -> {
                UserManager.user?.userId?.let { pickAward(it, "3") }
            }
            R.id.tv_pick_award_75 -> {
                UserManager.user?.userId?.let { pickAward(it, "4") }
            }
            R.id.tv_pick_award_100 -> {
                UserManager.user?.userId?.let { pickAward(it, "5") }
            }
            R.id.tv_ask_for_award -> {
                InvitationActivity.start(this)
            }
        }
    }

}
