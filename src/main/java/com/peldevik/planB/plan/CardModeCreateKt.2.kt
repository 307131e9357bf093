package com.peldevik.planB.plan

import androidx.compose.runtime.MutableState
import com.peldevik.planB.ui.plan.card.CardCreateRequest
import kotlin.math.roundToInt
import kotlin.ranges.ClosedFloatingPointRange

// This part of the file holds the card-mode state helpers and the change handlers
// that copy each colour's flag, range and effect range into the card request.
// Used here, declared in other parts:
//   private fun writeRedRange(state: MutableState<ClosedFloatingPointRange<Float>>, range: ClosedFloatingPointRange<Float>)
//   private fun writeYellowRange(state: MutableState<ClosedFloatingPointRange<Float>>, range: ClosedFloatingPointRange<Float>)
//   private fun writeYellowEffectRange(state: MutableState<ClosedFloatingPointRange<Float>>, range: ClosedFloatingPointRange<Float>)
//   private fun writeBlueRange(state: MutableState<ClosedFloatingPointRange<Float>>, range: ClosedFloatingPointRange<Float>)
//   private fun writeBlueEffectRange(state: MutableState<ClosedFloatingPointRange<Float>>, range: ClosedFloatingPointRange<Float>)
//   private fun writePurpleRange(state: MutableState<ClosedFloatingPointRange<Float>>, range: ClosedFloatingPointRange<Float>)
//   private fun writeBlackRange(state: MutableState<ClosedFloatingPointRange<Float>>, range: ClosedFloatingPointRange<Float>)
//   private fun writeResetRange(state: MutableState<ClosedFloatingPointRange<Float>>, range: ClosedFloatingPointRange<Float>)
//   private fun writeGreenRange(state: MutableState<ClosedFloatingPointRange<Float>>, range: ClosedFloatingPointRange<Float>)
private fun readAllNumberFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeAllNumberFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reading value inside a composable subscribes that caller to later writes through the matching
 * write helper.
 */
private fun readRedRange(state: MutableState<ClosedFloatingPointRange<Float>>): ClosedFloatingPointRange<Float> = state.value

private fun readYellowFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeYellowFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readYellowRange(state: MutableState<ClosedFloatingPointRange<Float>>): ClosedFloatingPointRange<Float> = state.value

private fun readYellowEffectRange(state: MutableState<ClosedFloatingPointRange<Float>>): ClosedFloatingPointRange<Float> = state.value

private fun readBlueFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeBlueFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBlueRange(state: MutableState<ClosedFloatingPointRange<Float>>): ClosedFloatingPointRange<Float> = state.value

private fun readBlueEffectRange(state: MutableState<ClosedFloatingPointRange<Float>>): ClosedFloatingPointRange<Float> = state.value

private fun readPurpleFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writePurpleFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPurpleRange(state: MutableState<ClosedFloatingPointRange<Float>>): ClosedFloatingPointRange<Float> = state.value

private fun readBlackFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeBlackFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBlackRange(state: MutableState<ClosedFloatingPointRange<Float>>): ClosedFloatingPointRange<Float> = state.value

private fun readResetFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeResetFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readResetRange(state: MutableState<ClosedFloatingPointRange<Float>>): ClosedFloatingPointRange<Float> = state.value

private fun readGreenRange(state: MutableState<ClosedFloatingPointRange<Float>>): ClosedFloatingPointRange<Float> = state.value

/**
 * The end card count is held as a Float for the slider and becomes an integer only when copied
 * into endCardNumNeed.
 */
private fun readEndCardNum(state: MutableState<Float>): Float = state.value

private fun writeEndCardNum(state: MutableState<Float>, value: Float) {
    state.value = value
}

/**
 * Each range handler keeps the slider state and two integer request fields in step. The request
 * only ever receives rounded bounds, never the fractional slider values.
 */
private fun onRedRangeChanged(
    request: CardCreateRequest,
    redRange: MutableState<ClosedFloatingPointRange<Float>>,
    value: ClosedFloatingPointRange<Float>,
) {
    // The slider state is written before the request fields. A NaN bound makes roundToInt throw
    // after the state has already changed, so the request keeps its previous min and max.
    writeRedRange(redRange, value)
    // roundToInt rounds halves toward positive infinity, so a slider range of 1.5..6.5 is sent as
    // 2 and 7. A narrow range like 3.1..3.4 sends min and max both as 3.
    request.cardRedMin = value.start.roundToInt()
    request.cardRedMax = value.endInclusive.roundToInt()
}

/**
 * Toggling the flag leaves cardYellowMin and cardYellowMax as they were, so a disabled colour
 * still sends its last range.
 */
private fun onYellowFlagChanged(
    request: CardCreateRequest,
    yellowFlag: MutableState<Boolean>,
    value: Boolean,
) {
    writeYellowFlag(yellowFlag, value)
    // The request carries flags as the strings "1" and "0", not as Booleans. Every flag handler
    // here uses that same encoding.
    request.cardYellowFlag = if (value) "1" else "0"
}

private fun onYellowRangeChanged(
    request: CardCreateRequest,
    yellowRange: MutableState<ClosedFloatingPointRange<Float>>,
    value: ClosedFloatingPointRange<Float>,
) {
    writeYellowRange(yellowRange, value)
    request.cardYellowMin = value.start.roundToInt()
    request.cardYellowMax = value.endInclusive.roundToInt()
}

private fun onYellowEffectRangeChanged(
    request: CardCreateRequest,
    yellowEffectRange: MutableState<ClosedFloatingPointRange<Float>>,
    value: ClosedFloatingPointRange<Float>,
) {
    writeYellowEffectRange(yellowEffectRange, value)
    // The effect range goes to its own min and max fields, separate from the yellow range set by
    // onYellowRangeChanged.
    request.cardYellowEffectMin = value.start.roundToInt()
    request.cardYellowEffectMax = value.endInclusive.roundToInt()
}

private fun onBlueFlagChanged(
    request: CardCreateRequest,
    blueFlag: MutableState<Boolean>,
    value: Boolean,
) {
    writeBlueFlag(blueFlag, value)
    request.cardBlueFlag = if (value) "1" else "0"
}

private fun onBlueRangeChanged(
    request: CardCreateRequest,
    blueRange: MutableState<ClosedFloatingPointRange<Float>>,
    value: ClosedFloatingPointRange<Float>,
) {
    writeBlueRange(blueRange, value)
    request.cardBlueMin = value.start.roundToInt()
    request.cardBlueMax = value.endInclusive.roundToInt()
}

private fun onBlueEffectRangeChanged(
    request: CardCreateRequest,
    blueEffectRange: MutableState<ClosedFloatingPointRange<Float>>,
    value: ClosedFloatingPointRange<Float>,
) {
    writeBlueEffectRange(blueEffectRange, value)
    // As with yellow, the effect range has its own fields and never touches cardBlueMin or
    // cardBlueMax.
    request.cardBlueEffectMin = value.start.roundToInt()
    request.cardBlueEffectMax = value.endInclusive.roundToInt()
}

private fun onPurpleFlagChanged(
    request: CardCreateRequest,
    purpleFlag: MutableState<Boolean>,
    value: Boolean,
) {
    writePurpleFlag(purpleFlag, value)
    request.cardPurpleFlag = if (value) "1" else "0"
}

private fun onPurpleRangeChanged(
    request: CardCreateRequest,
    purpleRange: MutableState<ClosedFloatingPointRange<Float>>,
    value: ClosedFloatingPointRange<Float>,
) {
    writePurpleRange(purpleRange, value)
    request.cardPurpleMin = value.start.roundToInt()
    request.cardPurpleMax = value.endInclusive.roundToInt()
}

private fun onBlackFlagChanged(
    request: CardCreateRequest,
    blackFlag: MutableState<Boolean>,
    value: Boolean,
) {
    writeBlackFlag(blackFlag, value)
    request.cardBlackFlag = if (value) "1" else "0"
}

private fun onBlackRangeChanged(
    request: CardCreateRequest,
    blackRange: MutableState<ClosedFloatingPointRange<Float>>,
    value: ClosedFloatingPointRange<Float>,
) {
    writeBlackRange(blackRange, value)
    request.cardBlackMin = value.start.roundToInt()
    request.cardBlackMax = value.endInclusive.roundToInt()
}

private fun onResetFlagChanged(
    request: CardCreateRequest,
    resetFlag: MutableState<Boolean>,
    value: Boolean,
) {
    writeResetFlag(resetFlag, value)
    request.cardResetFlag = if (value) "1" else "0"
}

private fun onResetRangeChanged(
    request: CardCreateRequest,
    resetRange: MutableState<ClosedFloatingPointRange<Float>>,
    value: ClosedFloatingPointRange<Float>,
) {
    writeResetRange(resetRange, value)
    request.cardResetMin = value.start.roundToInt()
    request.cardResetMax = value.endInclusive.roundToInt()
}

private fun onGreenRangeChanged(
    request: CardCreateRequest,
    greenRange: MutableState<ClosedFloatingPointRange<Float>>,
    value: ClosedFloatingPointRange<Float>,
) {
    writeGreenRange(greenRange, value)
    request.cardGreenMin = value.start.roundToInt()
    request.cardGreenMax = value.endInclusive.roundToInt()
}

private fun onEndCardNumChanged(
    request: CardCreateRequest,
    endCardNum: MutableState<Float>,
    value: Float,
) {
    writeEndCardNum(endCardNum, value)
    // This uses the same rounding as the ranges, so 4.5 becomes 5. A value beyond the Int range is
    // clamped to Int.MAX_VALUE or Int.MIN_VALUE rather than wrapping.
    request.endCardNumNeed = value.roundToInt()
}
