/*
 * Shows a randomly generated lock code of four or five distinct digits and passes the chosen code
 * on to CodeShowActivity. The lengthShort flag picks the length. changeLength regenerates the code
 * and restyles the two length tabs to match. It runs once in onCreate after the views are looked
 * up, then again on each regenerate or length-toggle click. Intent extras written by start are
 * read back in onClick and forwarded unchanged.
 */
package com.peldevik.planB.ui.plan

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.ui.plan.forget.CodeShowActivity
import com.peldevik.planB.ui.plan.picture.PlanTipsFragment
import java.util.Random

class RandomNumberActivity : AbsBaseActivity(), View.OnClickListener {

    private var lockNumberTextView: TextView? = null

    private var lenFourTextView: TextView? = null
    private var lenFiveTextView: TextView? = null
    /**
     * True means four digits and false means five; the length-change view flips it.
     */
    private var lengthShort = true

    private var mResource: Resources? = null

    companion object {
        private const val TAG = "RandomNumberActivity"
        /**
         * Stores the arguments as intent extras under the same keys that onClick reads back;
         * planId defaults to an empty string, not null.
         */
        fun start(
            context: Context,
            planJoinType: Int,
            shareCode: String,
            lockAgain: Boolean = false,
            planId: String? = ""
        ) {
            val intent = Intent(context, RandomNumberActivity::class.java)
            intent.putExtra("plan_join_type", planJoinType)
            intent.putExtra("share_code", shareCode)
            intent.putExtra("lock_again", lockAgain)
            intent.putExtra("plan_id", planId)
            context.startActivity(intent)
        }

        /**
         * Returns length distinct digits in the order they were first drawn, since mutableSetOf
         * keeps insertion order and repeats are simply drawn again: draws 3, 9, 3, 0, 7 give
         * "3907". length must be between 1 and 10, otherwise the set never reaches that size and
         * the loop does not end.
         */
        fun genRandomCode(length: Int): String {
            // Collects distinct digits until the requested length is reached
            val set = mutableSetOf<Int>()
            do {
                val code = Random().nextInt(10)
                set.add(code)
            } while (set.size != length)

            val sb = StringBuilder()
            set.forEach {
                sb.append(it.toString())
            }
            return sb.toString()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle("上锁")
        mResource = resources

        // Views must be bound before changeLength runs, because it does nothing while
        // lockNumberTextView is null.
        lockNumberTextView = findViewById(R.id.tv_lock_number)
        lenFourTextView = findViewById(R.id.tv_len_four)
        lenFiveTextView = findViewById(R.id.tv_len_five)
        changeLength()
    }

    private fun changeLength() {
        // The selected tab gets the button color (cyan if resources are missing) and the selected
        // background; the other tab is reset to white text on a transparent background.
        lockNumberTextView?.let {
            if (lengthShort) {
                lenFourTextView?.setTextColor(
                    mResource?.getColor(R.color.colorCommonButton)
                        ?: Color.CYAN
                )
                lenFourTextView?.setBackgroundResource(R.drawable.rectangle_bg_switch_selected)

                lenFiveTextView?.setTextColor(Color.WHITE)
                lenFiveTextView?.setBackgroundColor(Color.TRANSPARENT)
                it.text = genRandomCode(4)
            } else {
                lenFiveTextView?.setTextColor(
                    mResource?.getColor(R.color.colorCommonButton)
                        ?: Color.CYAN
                )
                lenFiveTextView?.setBackgroundResource(R.drawable.rectangle_bg_switch_selected)

                lenFourTextView?.setTextColor(Color.WHITE)
                lenFourTextView?.setBackgroundColor(Color.TRANSPARENT)
                it.text = genRandomCode(5)
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Draws a new code of the current length without changing the length.
            R.id.tv_next_number -> changeLength()
            R.id.tv_next -> {
                val joinType = intent.getIntExtra("plan_join_type", 0)
                val lockAgain = intent.getBooleanExtra("lock_again", false)
                val shareCode = intent.getStringExtra("share_code")
                // The code text currently on screen is what gets forwarded, so the user continues
                // with whichever code was generated last.
                CodeShowActivity.start(
                    this,
                    joinType,
                    3,
                    lockAgain,
                    shareCode,
                    lockNumberTextView?.text.toString(),
                    intent.getStringExtra("plan_id")
                )
            }
            R.id.tv_plan_code_length_change -> {
                lengthShort = !lengthShort
                changeLength()
            }
            R.id.iv_code_plan_tips -> {
                PlanTipsFragment.show(
                    supportFragmentManager,
                    "密码锁使用方法详情请点击“我的”-“使用教程”查看"
                )
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_random_number
    }
}
