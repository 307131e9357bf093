/*
 * Asks the plan service whether the creating user may use long-term mode, and if so applies the
 * requested level to both the UI state and the request. The loading flag is raised before the call
 * and lowered on each exit path: a failed status, a success, or an exception. Every failure is
 * shown in the snackbar.
 */
package com.peldevik.planB.plan

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.peldevik.planB.ui.plan.time.TimeCreateRequest
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.LtsCheckResponse
import com.peldevik.planB.web.http.PlanModelRequest
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.httpErrorToDesc

suspend fun checkLongModePlan(createType: String, request: TimeCreateRequest, hostState: SnackbarHostState, level: Int, loadingState: MutableState<Boolean>, planLevelState: MutableState<Int>) {
    loadingState.value = true

    try {
        var service: PlanService = RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)
        // A createType of "self" is sent as "1" and anything else as "2"; a null createUser makes
        // the !! throw, which the catch below reports as an error.
        var resp: LtsCheckResponse = service.checkLtsPlan(
            PlanModelRequest(
                if (createType == "self") "1" else "2",
                request.createUser!!
            )
        )
        if (resp.status != HTTP_SUCCESS_CODE) {
            loadingState.value = false
            hostState.showSnackbar(resp.message ?: "未知错误")
            return
        } else {
            loadingState.value = false
            // Only a flag of "1" unlocks the level; a null data or any other flag shows the hint
            // and leaves both level values unchanged.
            if (resp.data?.flag == "1") {
                planLevelState.value = level
                request.planLevel = level
            } else {
                hostState.showSnackbar("完成一个28天以上的蓝牙自锁计划可解锁长期模式")
            }

            return
        }
    } catch (e: Exception) {
        loadingState.value = false
        hostState.showSnackbar(httpErrorToDesc(e))
    }
}
