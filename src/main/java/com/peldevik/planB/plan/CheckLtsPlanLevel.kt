/*
 * Gates the choice of the long-term plan level behind a server check. Loading is switched on, the
 * plan service is called with the creation type and the creating user, and loading is cleared on
 * every exit path. The level is stored in both the UI state and the request only when the server
 * returns flag "1". A bad status, a refusal or a thrown exception each leave the level unchanged
 * and show a snackbar.
 */
package com.peldevik.planB.plan

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.peldevik.planB.ui.plan.card.CardCreateRequest
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.PlanModelRequest
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.httpErrorToDesc

// Asks the server whether the long-term plan level may be used before applying it
internal suspend fun checkLtsPlanLevel(
    createType: String,
    request: CardCreateRequest,
    hostState: SnackbarHostState,
    level: Int,
    loading: MutableState<Boolean>,
    planLevel: MutableState<Int>,
) {
    setLoading(loading, true)
    try {
        val service = RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)
        // "self" is sent as "1" and any other create type as "2". createUser must not be null, or
        // a NullPointerException is caught below as an error.
        val response = service.checkLtsPlan(PlanModelRequest(
            if (createType == "self") "1" else "2",
            request.createUser!!,
        ))
        // Loading is cleared before showSnackbar because showSnackbar suspends until the message
        // is dismissed.
        if (response.status != HTTP_SUCCESS_CODE) {
            setLoading(loading, false); hostState.showSnackbar(response.message ?: "未知错误")
            return
        }
        setLoading(loading, false)
        // A null data or any flag other than "1" counts as a refusal.
        if (response.data?.flag == "1") {
            setPlanLevelState(planLevel, level)
            request.planLevel = level
        } else {
            hostState.showSnackbar("完成一个28天以上的蓝牙自锁计划可解锁长期模式")
        }
    } catch (e: Exception) { setLoading(loading, false); hostState.showSnackbar(httpErrorToDesc(e)) }
}

internal fun setLoading(loading: MutableState<Boolean>, value: Boolean) {
    loading.value = value
}

internal fun setPlanLevelState(planLevel: MutableState<Int>, level: Int) {
    planLevel.value = level
}
