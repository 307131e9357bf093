/*
 * Lets the user join a plan by typing its code. The join button reads the field, shows a toast
 * when the trimmed text is empty, and otherwise hands the code to the join inherited from
 * AbsJoinFragment.
 */
package com.peldevik.planB.ui.join

import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.peldevik.planB.R

/**
 * 输入计划码加入计划
 */
class JoinFragment : AbsJoinFragment() {

    /**
     * Body of /server/plan-manage/join-plan.
     */
    data class JoinRequest(
        val userId: String,
        val shareCode: String?,
        val planCode: String?
    )

    override fun getContentLayout(): Int = R.layout.fragment_join

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val codeEditText = view.findViewById<EditText>(R.id.et_share_code)
        view.findViewById<View>(R.id.tv_join).setOnClickListener {
            // Trimming makes a field of only spaces count as empty, and strips stray spaces from a
            // pasted code.
            val shareCode = codeEditText.text.toString().trim()
            if (shareCode.isEmpty()) {
                showLongToast("请输入计划码")
            } else {
                join(shareCode)
            }
        }
    }
}
