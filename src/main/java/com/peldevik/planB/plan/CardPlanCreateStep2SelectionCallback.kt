package com.peldevik.planB.plan

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject
import com.peldevik.planB.ui.plan.card.CardCreateRequest

/**
 * Bundles the step-2 form state once so the selection handler can be passed wherever a
 * three-argument function is expected.
 */
internal class CardPlanCreateStep2SelectionCallback(
    private val request: CardCreateRequest,
    private val jsonObject: JsonObject,
    private val limitFrequencyError: MutableState<String>,
    private val temporaryUnlockError: MutableState<String>,
    private val overtimeError: MutableState<String>,
    private val friendError: MutableState<String?>,
    private val friendSelectedName: MutableState<String>,
) : (Int?, Int?, String?) -> Unit {
    /**
     * Forwards the three selection values unchanged; any of them may be null.
     */
    override fun invoke(p1: Int?, p2: Int?, p3: String?) =
        onStep2Selected(request, jsonObject, limitFrequencyError, temporaryUnlockError, overtimeError, friendError, friendSelectedName, p1, p2, p3)
}
