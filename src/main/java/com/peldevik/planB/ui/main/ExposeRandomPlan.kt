/*
 * Asks the server to expose the fragment's current plan inside a coroutine, with a progress dialog
 * up for the whole request. On a success status, the action button and the item are both updated.
 * Other statuses and thrown errors end in a toast.
 */
package com.peldevik.planB.ui.main

import android.app.ProgressDialog
import android.widget.Toast
import com.peldevik.planB.R
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserPlanRequest
import com.peldevik.planB.web.http.httpErrorToDesc
import kotlinx.coroutines.CancellationException

suspend fun AbsPlanFragment.exposeRandomPlan() {
    val progressDialog = ProgressDialog.show(this@exposeRandomPlan.requireContext(), "请求中", "")
    try {
        // With no logged-in user, an empty userId is sent instead of skipping the call.
        val request = UserPlanRequest(planId = item.planId, userId = UserManager.user?.userId ?: "")
        val response = RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)
            .exposureRandomPlan(request)
        // On success, item.exposureFlag is set to "1" so the model matches the disabled "已曝光"
        // button.
        if (response.status == HTTP_SUCCESS_CODE) {
            this@exposeRandomPlan.actionButton?.text = "已曝光"
            item.exposureFlag = "1"
            this@exposeRandomPlan.actionButton?.setBackgroundResource(R.drawable.shape_rectangle_solid_ffd453_r20)
            this@exposeRandomPlan.actionButton?.isEnabled = false
            Toast.makeText(this@exposeRandomPlan.requireContext(), "操作成功", Toast.LENGTH_LONG)
                .show()
        } else {
            // This is a server-side refusal, so the response's own message is shown as is.
            Toast.makeText(this@exposeRandomPlan.requireContext(), response.message, Toast.LENGTH_LONG)
                .show()
        }
    } catch (e: Exception) {
        // Cancellation (the fragment destroyed mid-request) goes on up; no toast on a gone fragment.
        if (e is CancellationException) throw e
        Toast.makeText(this@exposeRandomPlan.context, httpErrorToDesc(e), Toast.LENGTH_SHORT).show()
    } finally {
        // The dialog is dismissed on success, failure and cancellation alike.
        progressDialog.dismiss()
    }
}
