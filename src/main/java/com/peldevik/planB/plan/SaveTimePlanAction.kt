/*
 * Handles the confirm dialog's result by closing the dialog, clearing loading, and copying the
 * chosen level and friend name into the UI state and the request.
 */
package com.peldevik.planB.plan

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.peldevik.planB.ui.plan.time.TimeCreateRequest

/**
 * Lets the dialog take a plain three-argument callback whose values all go to onSaveConfirmed.
 */
internal class SaveTimePlanAction(
    private val request: TimeCreateRequest,
    private val jsonObject: JsonObject,
    private val loadingState: MutableState<Boolean>,
    private val planLevelState: MutableState<Int>,
    private val friendNameState: MutableState<String>,
    private val friendErrorState: MutableState<String?>,
    private val dialogState: MutableState<Boolean>
) : Function3<Int?, Int?, String?, Unit> {
    /**
     * The arguments arrive in order as level, index and name.
     */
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

// Applies what the confirm dialog picked: the level (first) and the friend's name (third), then
// closes the dialog.
internal fun onSaveConfirmed(
    request: TimeCreateRequest, planInfo: JsonObject, loading: MutableState<Boolean>,
    planLevel: MutableState<Int>, friendName: MutableState<String>, friendError: MutableState<String?>,
    dialog: MutableState<Boolean>, level: Int?, index: Int?, name: String?,
) {
    // The dialog closes and loading clears no matter what was chosen.
    dialog.value = false
    loading.value = false
    // A null level keeps the current level in both places.
    if (level != null) {
        planLevel.value = level
        request.planLevel = level
    }
    if (name != null) {
        // Picking a name also clears any missing-friend error that checkTimePlanFields set.
        friendName.value = name
        friendError.value = null
    }
}
