/*
 * Turns a display choice from step 2 of card plan creation into request fields.
 * CardPlanCreateStep2SelectionCallback stores the request, the plan JSON and the error states, and
 * forwards its three arguments to onStep2Selected. onStep2Selected changes the shared request
 * object in place, which submitCardModeStep2 later checks. The only state it changes besides the
 * request is the limit frequency error.
 */
package com.peldevik.planB.plan

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject
import com.peldevik.planB.ui.plan.card.CardCreateRequest
import com.peldevik.planB.ui.plan.PlanConstant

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
     * The three arguments are passed on in order as frequency, mode and count.
     */
    override fun invoke(p1: Int?, p2: Int?, p3: String?) =
        onStep2Selected(request, jsonObject, limitFrequencyError, temporaryUnlockError, overtimeError, friendError, friendSelectedName, p1, p2, p3)
}

// The card display choice (frequency position, display mode, count, as CommonModeTypeShow reports
// it) written into the request; a frequency given clears its error.
internal fun onStep2Selected(
    request: CardCreateRequest, planInfo: JsonObject, limitFrequencyError: MutableState<String>,
    temporaryUnlockError: MutableState<String>, overtimeError: MutableState<String>,
    friendError: MutableState<String?>, friendSelectedName: MutableState<String>,
    frequency: Int?, mode: Int?, count: String?,
) {
    // Mode 0 shows the detail and mode 1 shows the probability; null or any other mode sets both
    // flags to "0".
    request.showDetail = if (mode == 0) "1" else "0"
    request.showProbability = if (mode == 1) "1" else "0"
    // The frequency index is mapped to a different code: 0 becomes "1", 1 becomes "3" and 2
    // becomes "2". A null or unknown frequency leaves showType unchanged.
    when (frequency) {
        0 -> request.showType = "1"
        1 -> {
            request.showType = "3"
            // A blank count keeps the previous rate and error, so the step 2 check can still
            // reject a missing rate.
            if (!count.isNullOrBlank()) {
                setLimitFrequencyError(limitFrequencyError, "")
                request.showTypeRate = PlanConstant.calculateByDayHourFormat(count)
            }
        }
        // For example, count "5" sets showTypeTimes to 5, while "abc" or null sets it to null.
        2 -> {
            request.showType = "2"
            request.showTypeTimes = count?.toIntOrNull()
        }
    }
}
