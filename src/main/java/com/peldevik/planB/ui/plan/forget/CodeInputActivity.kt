/*
 * Checks whether the user remembers a set of numbers. The expected numbers and the required count
 * of matches arrive as extras, the user types up to three entries, and tapping next compares them.
 * Enough matches continue to SoulPlanetActivity; otherwise CodeShowActivity is opened with the
 * count lowered by one, and the plan extras are passed along in both cases.
 */
package com.peldevik.planB.ui.plan.forget

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.peldevik.planB.R
import com.peldevik.planB.ui.plan.SoulPlanetActivity

class CodeInputActivity : AbsCodeActivity(), View.OnClickListener {
    companion object {
        private const val TAG = "CodeInputActivity"

        /**
         * 进入忘记密码界面
         */
        fun start(
            context: Context,
            planJoinType: Int,
            numbers: Array<String>,
            loop: Int,
            lockAgain: Boolean,
            shareCode: String?,
            planCode: String?,
            planId: String?
        ) {
            // With CLEAR_TOP, any activities above an existing instance of this activity in the
            // task are cleared.
            val intent = Intent(context, CodeInputActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra(EXTRA_PLAN_JOIN_TYPE, planJoinType)
            intent.putExtra("loop", loop)
            intent.putExtra("numbers", numbers)
            intent.putExtra(Extra_Lock_Again, lockAgain)
            intent.putExtra(Extra_Share_Code, shareCode)
            intent.putExtra(Extra_Plan_Code, planCode)
            intent.putExtra(Extra_Plan_Id, planId)
            context.startActivity(intent)
        }
    }

    private var code1EditText: EditText? = null
    private var code2EditText: EditText? = null
    private var code3EditText: EditText? = null
    private var inputTipsTextView: TextView? = null

    private var numbers: Array<String>? = null
    /**
     * Required number of matches; it stays 3 until init reads the extra.
     */
    private var loop: Int = 3

    override fun getLayoutId(): Int {
        return R.layout.activity_code_input
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle("忘记密码")
        code1EditText = findViewById(R.id.et_code_1)
        code2EditText = findViewById(R.id.et_code_2)
        code3EditText = findViewById(R.id.et_code_3)
        inputTipsTextView = findViewById(R.id.tv_input_tips)
    }

    override fun onResume() {
        super.onResume()
        // Reading the extras here rather than in onCreate picks up an intent replaced in
        // onNewIntent, which runs before the next onResume.
        init()
    }

    private fun init() {
        numbers = intent.getStringArrayExtra("numbers")
        loop = intent.getIntExtra("loop", 3)

        // Limits each field to the length of the first number, which assumes a non-empty array of
        // equal-length numbers; without the extra the limit is 4.
        val size = numbers?.let {
            // 顺便把EditText的长度控制一下~
            it.first().length
        } ?: 4
        val filters = arrayOf<InputFilter>(InputFilter.LengthFilter(size))
        code1EditText?.filters = filters
        code2EditText?.filters = filters
        code3EditText?.filters = filters
        // Raising 0 to 1 keeps at least one correct entry required, since a count of 0 would let
        // any input pass.
        if (loop == 0)
            loop = 1
        inputTipsTextView?.text = "请输入刚才4组数字，至少正确${loop}组"
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_next -> {
                val input1 = code1EditText?.text.toString()
                val input2 = code2EditText?.text.toString()
                val input3 = code3EditText?.text.toString()
                // Counts each expected number at most once, so typing the same correct number into
                // all three fields scores 1. For example, with numbers "1234","5678" and inputs
                // "1234","1234","9999", the result has size 1.
                numbers?.filter { nb ->
                    nb == input1 || nb == input2 || nb == input3
                }.let { t ->
                    if (t == null || t.size < loop) {
                        // This is the failure path, also taken when numbers is missing. With loop
                        // 3 and 2 matches, the user goes back with loop 2.
                        CodeShowActivity.start(
                            this,
                            intent.getIntExtra(EXTRA_PLAN_JOIN_TYPE, 0),
                            loop - 1,
                            intent.getBooleanExtra(Extra_Lock_Again, false),
                            intent.getStringExtra(Extra_Share_Code),
                            intent.getStringExtra(Extra_Plan_Code),
                            intent.getStringExtra(Extra_Plan_Id)
                        )
                    } else {
                        SoulPlanetActivity.start(this, intent.getIntExtra(EXTRA_PLAN_JOIN_TYPE, 0), intent.getBooleanExtra(Extra_Lock_Again, false),
                            intent.getStringExtra(Extra_Share_Code), intent.getStringExtra(Extra_Plan_Code), intent.getStringExtra(Extra_Plan_Id))
                    }
                }
            }
        }
    }
}
