/*
 * Shows four freshly generated codes during a countdown, then hands them to CodeInputActivity.
 * start packs the plan details into the launching intent, and onNewIntent swaps in a newer intent
 * so the next onResume reads it. Each onResume runs init, which makes new codes and starts a fresh
 * timer that rewrites the title every second. onPause cancels that timer, so leaving and returning
 * shows new codes and restarts the full count. When the timer finishes, the displayed codes and
 * the intent extras go to the input screen.
 */
package com.peldevik.planB.ui.plan.forget

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.TextView
import com.peldevik.planB.R
import com.peldevik.planB.ui.plan.RandomNumberActivity

/**
 * 显示四个随机code，倒计时结束后进入输入页面
 */
class CodeShowActivity : AbsCodeActivity() {

    /**
     * Countdown length in milliseconds; onCreate divides it by 1000 so the title shows 15 seconds
     * before the first tick.
     */
    private val count_down_time = 15 * 1000L
    private val countDownFormat = "倒计时剩余%02d秒"

    private var timer: CountDownTimer? = null

    private var code1TextView: TextView? = null
    private var code2TextView: TextView? = null
    private var code3TextView: TextView? = null
    private var code4TextView: TextView? = null

    override fun getLayoutId(): Int = R.layout.activity_code_show

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle(String.format(countDownFormat, (count_down_time / 1000).toInt()))

        code1TextView = findViewById(R.id.tv_code_1)
        code2TextView = findViewById(R.id.tv_code_2)
        code3TextView = findViewById(R.id.tv_code_3)
        code4TextView = findViewById(R.id.tv_code_4)

    }

    override fun onResume() {
        super.onResume()
        init()
    }

    private fun init() {
        val planCode = intent.getStringExtra("plan_code")
        // Code length follows the plan code: a plan code of "123456" passes 6 to each generator
        // call, and with no plan code the length is 4.
        val length = planCode?.length ?: 4
        code1TextView?.text = RandomNumberActivity.genRandomCode(length)
        code2TextView?.text = RandomNumberActivity.genRandomCode(length)
        code3TextView?.text = RandomNumberActivity.genRandomCode(length)
        code4TextView?.text = RandomNumberActivity.genRandomCode(length)

        timer = object : CountDownTimer(count_down_time, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 14,500 ms left shows as 14 seconds.
                setActivityTitle(String.format(countDownFormat, millisUntilFinished / 1000))
            }

            override fun onFinish() {
                // Cleared once finished, so a later cancel in onPause has nothing to act on.
                timer = null
                CodeInputActivity.start(
                    this@CodeShowActivity,
                    intent.getIntExtra("plan_join_type", 0),
                    arrayOf(
                        code1TextView!!.text.toString(),
                        code2TextView!!.text.toString(),
                        code3TextView!!.text.toString(),
                        code4TextView!!.text.toString()
                    ),
                    intent.getIntExtra("loop", 3),
                    intent.getBooleanExtra(Extra_Lock_Again, false),
                    intent.getStringExtra(Extra_Share_Code),
                    intent.getStringExtra(Extra_Plan_Code),
                    intent.getStringExtra(Extra_Plan_Id)
                )
            }
        }.start()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes the following onResume read the new plan extras
        // instead of the ones from the first launch.
        setIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        timer?.cancel()
    }

    companion object {
        private const val TAG = "CodeShowActivity"

        fun start(
            context: Context,
            planJoinType: Int,
            loop: Int,
            lockAgain: Boolean,
            shareCode: String?,
            planCode: String?,
            planId: String?,
        ) {

            val starter =
                Intent(context, CodeShowActivity::class.java).apply {
                    // Clears any activities above an existing instance of this screen in the task.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    putExtra("plan_join_type", planJoinType)
                    putExtra("loop", loop)
                    putExtra("lock_again", lockAgain)
                    putExtra("share_code", shareCode)
                    putExtra("plan_code", planCode)
                    putExtra("plan_id", planId)
                }
            context.startActivity(starter)
        }
    }
}
