package com.peldevik.planB.plan

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.peldevik.planB.ui.plan.time.TimeCreateRequest

internal class SaveTimePlanAction(
    private val request: TimeCreateRequest,
    private val jsonObject: JsonObject,
    private val loadingState: MutableState<Boolean>,
    private val planLevelState: MutableState<Int>,
    private val friendNameState: MutableState<String>,
    private val friendErrorState: MutableState<String?>,
    private val dialogState: MutableState<Boolean>
) : Function3<Int?, Int?, String?, Unit> {
    override fun invoke(p1: Int?, p2: Int?, p3: String?) {
        onSaveConfirmed(
            request,
            jsonObject,
            loadingState,
            planLevelState,
            friendNameState,
            friendErrorState,
            dialogState,
            p1,
            p2,
            p3
        )
    }
}
