/*
 * Lets subclasses join a plan by share code: join fetches the plan's details from the server, then
 * opens either the card-mode or the time-mode detail screen. The request runs in the fragment's
 * lifecycle scope behind a progress dialog, and every outcome other than success is reported with
 * a long toast. The response's plan type picks the screen, and its plan model and creator role
 * pick the launch arguments.
 */
package com.peldevik.planB.ui.join

import android.app.ProgressDialog
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.peldevik.planB.ui.AbsFragment
import com.peldevik.planB.ui.plan.PlanDetail
import com.peldevik.planB.ui.plan.card.CardModeDetailActivity
import com.peldevik.planB.ui.plan.time.TimeModeDetailActivity
import com.peldevik.planB.user.PlanCommonRequest
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.httpErrorToDesc
import kotlinx.coroutines.launch

open class AbsJoinFragment : AbsFragment() {
    protected fun join(shareCode: String) {
        // Launched in lifecycleScope, so the coroutine is cancelled when the fragment's lifecycle
        // is destroyed.
        lifecycleScope.launch {
            val progressDialog: ProgressDialog = ProgressDialog.show(
                requireContext(),
                "",
                "请求中",
                true
            )

            try {
                val service = RetrofitManager.createService(
                    RetrofitManager.URL,
                    PlanService::class.java
                )

                val request = PlanCommonRequest(shareCode, null)

                // Any exception thrown from here on reaches the catch block, which turns it into
                // readable text through httpErrorToDesc.
                val resp = service.infoPlan(request)
                if (resp.status == HTTP_SUCCESS_CODE) {
                    if (resp.data != null) {
                        // Type "1" opens card mode; any other value, including null, opens time
                        // mode.
                        if (resp.data.planType == "1") {
                            // 卡片模式
                            jumpToCardModeDetailActivity(resp.data, shareCode)
                        } else {
                            // 时间模式
                            jumpToTimeModeDetailActivity(resp.data, shareCode)
                        }
                    } else {
                        Toast.makeText(
                            activity,
                            "无数据",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    Toast.makeText(
                        activity,
                        resp.message + " (code ${resp.status})",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: Exception) {
                Toast.makeText(
                    requireContext(),
                    httpErrorToDesc(e),
                    Toast.LENGTH_LONG
                ).show()
            } finally {
                // Runs after success, error status and exception alike, so the dialog is removed
                // whenever the request ends.
                progressDialog.dismiss()
            }
        }
    }

    /**
     * Opens the card-mode screen with a null first argument and the share code. planModel "1" maps
     * to "self", "2" to "remote" and anything else to "random". A creator role of "1" passes 21,
     * any other role passes 22.
     */
    private fun jumpToCardModeDetailActivity(
        item: PlanDetail,
        shareCode: String
    ) {
        CardModeDetailActivity.start(
            requireContext(),
            null,
            shareCode,
            when (item.planModel) {
                "1" -> "self"
                "2" -> "remote"
                else -> "random"
            },
            if (item.createUserRole == "1") {
                21
            } else {
                22
            }
        )
    }

    /**
     * Uses the same mapping as the card-mode jump but starts TimeModeDetailActivity.
     */
    private fun jumpToTimeModeDetailActivity(
        item: PlanDetail,
        shareCode: String
    ) {
        TimeModeDetailActivity.start(
            requireContext(),
            null,
            shareCode,
            when (item.planModel) {
                "1" -> "self"
                "2" -> "remote"
                else -> "random"
            },
            if (item.createUserRole == "1") {
                21
            } else {
                22
            }
        )
    }
}
