package com.peldevik.planB.plan

import androidx.compose.runtime.MutableState
import kotlin.math.roundToInt

private fun CommonModeCreateUiTemporaryLambda72(state: MutableState<Boolean>): Boolean = state.value

private fun CommonModeCreateUiTemporaryLambda73(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun CommonModeCreateUiTemporaryLambda75(state: MutableState<Int>): Int = state.value

private fun CommonModeCreateUiTemporaryLambda76(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun CommonModeCreateUiTemporaryLambda78(state: MutableState<String>): String = state.value

private fun CommonModeCreateUiTemporaryLambda81(state: MutableState<Float>): Float = state.value

private fun CommonModeCreateUiTemporaryLambda82(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun CommonModeCreateUiTemporaryLambda84(state: MutableState<Boolean>): Boolean = state.value

private fun CommonModeCreateUiTemporaryLambda85(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun CommonModeCreateUiTemporaryLambda87(state: MutableState<Boolean>): Boolean = state.value

private fun CommonModeCreateUiTemporaryLambda88(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun CommonModeCreateUiTemporaryLambda90(state: MutableState<Int>): Int = state.value

private fun CommonModeCreateUiTemporaryLambda91(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun CommonModeCreateUiTemporaryLambda93(state: MutableState<Boolean>): Boolean = state.value

private fun CommonModeCreateUiTemporaryLambda94(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun CommonModeCreateUiTemporaryLambda96(state: MutableState<String>): String = state.value

private fun CommonModeCreateUiTemporaryLambda100(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun CommonModeCreateUiTemporaryLambda99(state: MutableState<Boolean>): Boolean = state.value

private fun CommonModeCreateUiTemporaryLambda102(state: MutableState<Boolean>): Boolean = state.value

private fun CommonModeCreateUiTemporaryLambda103(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun CommonModeCreateUiTemporaryLambda105(state: MutableState<Float>): Float = state.value

private fun CommonModeCreateUiTemporaryLambda106(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun CommonModeCreateUiTemporaryLambda108(state: MutableState<String>): String = state.value

private fun CommonModeCreateUiTemporaryLambda111(state: MutableState<Boolean>): Boolean = state.value

private fun CommonModeCreateUiTemporaryLambda112(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Without an active cycle, only cycleHint is handed to CommonModeCreateUiTemporaryLambda109 and no
 * choice is recorded. The same gate recurs in the handlers below.
 */
private fun CommonModeCreateUiTemporaryLambda142Lambda120Lambda117Lambda116(cycleHint: String, onCycleButtonChange: (isCycle: Boolean, cycleIndex: Int, cycleDates: String) -> Unit, isActiveDateCycle: MutableState<Boolean>, activeStartDate: MutableState<String>, activeDateChoiceIndex: MutableState<Int>, activeDateCustomAtIntervalWeekFlag: MutableState<String>): Unit {
    if (!CommonModeCreateUiTemporaryLambda72(isActiveDateCycle)) {
        CommonModeCreateUiTemporaryLambda109(activeStartDate, cycleHint)
        return Unit
    }
    // The index is written before the callback reads it back, so the callback always receives 0
    // here.
    CommonModeCreateUiTemporaryLambda76(activeDateChoiceIndex, 0)
    // Choice 0 reports the custom interval text as cycleDates. Choice 1 reports a rounded day
    // number instead.
    onCycleButtonChange(CommonModeCreateUiTemporaryLambda72(isActiveDateCycle), CommonModeCreateUiTemporaryLambda75(activeDateChoiceIndex), CommonModeCreateUiTemporaryLambda78(activeDateCustomAtIntervalWeekFlag))
    return Unit
}

private fun CommonModeCreateUiTemporaryLambda142Lambda120Lambda119Lambda118(cycleHint: String, onCycleButtonChange: (isCycle: Boolean, cycleIndex: Int, cycleDates: String) -> Unit, isActiveDateCycle: MutableState<Boolean>, activeStartDate: MutableState<String>, activeDateChoiceIndex: MutableState<Int>, activeDateSpecificDayFlag: MutableState<Float>): Unit {
    if (!CommonModeCreateUiTemporaryLambda72(isActiveDateCycle)) {
        CommonModeCreateUiTemporaryLambda109(activeStartDate, cycleHint)
        return Unit
    }
    CommonModeCreateUiTemporaryLambda76(activeDateChoiceIndex, 1)
    // roundToInt rounds ties upward, so 2.5f gives "3". A NaN value would throw here.
    onCycleButtonChange(CommonModeCreateUiTemporaryLambda72(isActiveDateCycle), CommonModeCreateUiTemporaryLambda75(activeDateChoiceIndex), CommonModeCreateUiTemporaryLambda81(activeDateSpecificDayFlag).roundToInt().toString())
    return Unit
}

private fun CommonModeCreateUiTemporaryLambda142Lambda122Lambda121(cycleHint: String, isActiveDateCycle: MutableState<Boolean>, activeStartDate: MutableState<String>, isActiveDateCycleAtWeek: MutableState<Boolean>): Unit {
    if (!CommonModeCreateUiTemporaryLambda72(isActiveDateCycle)) {
        CommonModeCreateUiTemporaryLambda109(activeStartDate, cycleHint)
        return Unit
    }
    // This only opens the week picker. CommonModeCreateUiTemporaryLambda147Lambda146 sets the flag
    // back to false once a value is picked.
    CommonModeCreateUiTemporaryLambda85(isActiveDateCycleAtWeek, true)
    return Unit
}

/**
 * Membership is checked before the cycle state, so non-members get the membership text even when
 * no cycle is active.
 */
private fun CommonModeCreateUiTemporaryLambda142Lambda127Lambda126Lambda125(isMember: Boolean, cycleHint: String, onCycleIntervalChange: (isCycleType: Boolean, cycle: String) -> Unit, activeStartDate: MutableState<String>, isActiveDateCycle: MutableState<Boolean>, intervalCycle: MutableState<Boolean>, intervalDay: MutableState<String>, it: Boolean): Unit {
    if (!isMember) {
        val comboDate = "开通会员即可进行扩展功能设置"
        CommonModeCreateUiTemporaryLambda109(activeStartDate, comboDate)
        return Unit
    }
    val comboResult = cycleHint
    if (!CommonModeCreateUiTemporaryLambda72(isActiveDateCycle)) {
        CommonModeCreateUiTemporaryLambda109(activeStartDate, comboResult)
        return Unit
    }
    // The toggle value is stored first, so the callback reads back the new value of it.
    CommonModeCreateUiTemporaryLambda94(intervalCycle, it)
    onCycleIntervalChange(CommonModeCreateUiTemporaryLambda93(intervalCycle), CommonModeCreateUiTemporaryLambda96(intervalDay))
    return Unit
}

private fun CommonModeCreateUiTemporaryLambda142Lambda129Lambda128(cycleHint: String, intervalCycle: MutableState<Boolean>, activeStartDate: MutableState<String>, isActiveDateCycle: MutableState<Boolean>): Unit {
    // This gate uses intervalCycle, not isActiveDateCycle. On success it sets isActiveDateCycle to
    // true, and CommonModeCreateUiTemporaryLambda157Lambda156 sets it back to false.
    if (!CommonModeCreateUiTemporaryLambda93(intervalCycle)) {
        CommonModeCreateUiTemporaryLambda109(activeStartDate, cycleHint)
        return Unit
    }
    CommonModeCreateUiTemporaryLambda100(isActiveDateCycle, true)
    return Unit
}

private fun CommonModeCreateUiTemporaryLambda142Lambda132Lambda131Lambda130(isMember: Boolean, cycleHint: String, onCycleTimesChange: (isCycleTypeDayAndWeek: Boolean, cycle: Int) -> Unit, activeStartDate: MutableState<String>, isActiveDateCycle: MutableState<Boolean>, intervalCycle: MutableState<Boolean>, intervalDayTimes: MutableState<Float>, it: Boolean): Unit {
    if (!isMember) {
        val comboDate = "开通会员即可进行扩展功能设置"
        CommonModeCreateUiTemporaryLambda109(activeStartDate, comboDate)
        return Unit
    }
    val comboResult = cycleHint
    if (!CommonModeCreateUiTemporaryLambda72(isActiveDateCycle)) {
        CommonModeCreateUiTemporaryLambda109(activeStartDate, comboResult)
        return Unit
    }
    CommonModeCreateUiTemporaryLambda103(intervalCycle, it)
    // The stored float is rounded only for the callback. For example, 3.6f is reported as 4 while
    // the state keeps 3.6f.
    onCycleTimesChange(CommonModeCreateUiTemporaryLambda102(intervalCycle), CommonModeCreateUiTemporaryLambda105(intervalDayTimes).roundToInt())
    return Unit
}

/**
 * Slider moves skip both the membership and the cycle checks. Every move reports the rounded
 * count.
 */
private fun CommonModeCreateUiTemporaryLambda142Lambda134Lambda133(onCycleTimesChange: (isCycleTypeDayAndWeek: Boolean, cycle: Int) -> Unit, intervalDayTimes: MutableState<Float>, intervalCycle: MutableState<Boolean>, it: Float): Unit {
    CommonModeCreateUiTemporaryLambda106(intervalDayTimes, it)
    onCycleTimesChange(CommonModeCreateUiTemporaryLambda102(intervalCycle), CommonModeCreateUiTemporaryLambda105(intervalDayTimes).roundToInt())
    return Unit
}

/**
 * Unlike choices 1 and 2, choice 0 is applied without an active cycle.
 */
private fun CommonModeCreateUiTemporaryLambda142Lambda141Lambda136Lambda135(bagOfDaysChoiceAtWeek: (Int) -> Unit, activeDateChoiceAtWeekIndex: MutableState<Int>): Unit {
    CommonModeCreateUiTemporaryLambda91(activeDateChoiceAtWeekIndex, 0)
    bagOfDaysChoiceAtWeek(CommonModeCreateUiTemporaryLambda90(activeDateChoiceAtWeekIndex))
    return Unit
}

private fun CommonModeCreateUiTemporaryLambda142Lambda141Lambda138Lambda137(cycleHint: String, bagOfDaysChoiceAtWeek: (Int) -> Unit, isActiveDateCycle: MutableState<Boolean>, activeStartDateAtWeek: MutableState<String>, activeDateChoiceAtWeekIndex: MutableState<Int>): Unit {
    if (!CommonModeCreateUiTemporaryLambda72(isActiveDateCycle)) {
        CommonModeCreateUiTemporaryLambda109(activeStartDateAtWeek, cycleHint)
        return Unit
    }
    CommonModeCreateUiTemporaryLambda91(activeDateChoiceAtWeekIndex, 1)
    bagOfDaysChoiceAtWeek(CommonModeCreateUiTemporaryLambda90(activeDateChoiceAtWeekIndex))
    return Unit
}

private fun CommonModeCreateUiTemporaryLambda142Lambda141Lambda140Lambda139(cycleHint: String, bagOfDaysChoiceAtWeek: (Int) -> Unit, isActiveDateCycle: MutableState<Boolean>, activeStartDateAtWeek: MutableState<String>, activeDateChoiceAtWeekIndex: MutableState<Int>): Unit {
    if (!CommonModeCreateUiTemporaryLambda72(isActiveDateCycle)) {
        CommonModeCreateUiTemporaryLambda109(activeStartDateAtWeek, cycleHint)
        return Unit
    }
    CommonModeCreateUiTemporaryLambda91(activeDateChoiceAtWeekIndex, 2)
    bagOfDaysChoiceAtWeek(CommonModeCreateUiTemporaryLambda90(activeDateChoiceAtWeekIndex))
    return Unit
}

private fun CommonModeCreateUiTemporaryLambda147Lambda146(onCycleButtonChange: (isCycle: Boolean, cycleIndex: Int, cycleDates: String) -> Unit, activeDateCustomAtIntervalWeekFlagState: MutableState<String>, isActiveDateCycleAtWeek: MutableState<Boolean>, isActiveDateCycle: MutableState<Boolean>, activeDateChoiceIndex: MutableState<Int>, it: Array<Pair<String, String?>?>): Unit {
    //拼接所选的天与时，零时长改为一小时
    var activeDateCustomAtIntervalWeekFlag = ""
    // The first string of each picked pair is joined in order. A null entry appends the text
    // "null", since String plus null keeps the word.
    it.forEach {
        activeDateCustomAtIntervalWeekFlag += it?.component1()
    }
    // A zero interval is raised to one hour, so "00天00时" never reaches the callback.
    if (activeDateCustomAtIntervalWeekFlag == "00天00时") {
        activeDateCustomAtIntervalWeekFlag = "00天01时"
    }
    CommonModeCreateUiTemporaryLambda79(activeDateCustomAtIntervalWeekFlagState, activeDateCustomAtIntervalWeekFlag)
    CommonModeCreateUiTemporaryLambda85(isActiveDateCycleAtWeek, false)
    // isActiveDateCycle and activeDateChoiceIndex are passed as they stand; only the text changes
    // here.
    onCycleButtonChange(CommonModeCreateUiTemporaryLambda72(isActiveDateCycle), CommonModeCreateUiTemporaryLambda75(activeDateChoiceIndex), CommonModeCreateUiTemporaryLambda78(activeDateCustomAtIntervalWeekFlagState))
    return Unit
}

private fun CommonModeCreateUiTemporaryLambda152Lambda151(onCycleButtonChange: (isCycle: Boolean, cycleIndex: Int, cycleDates: String) -> Unit, activeDateSpecificDayFlagState: MutableState<Float>, isActiveDateSpecificDay: MutableState<Boolean>, isActiveDateCycle: MutableState<Boolean>, it: Array<Pair<String, String?>?>): Unit {
    //选择特定日循环方式
    var activeDateSpecificDayFlag = ""
    // For example, pieces "1" and "5" join to "15", which is stored as 15.0f.
    it.forEach {
        activeDateSpecificDayFlag += it?.component1()
    }
    // toFloat throws NumberFormatException on text that is not a number. This includes an empty
    // array, which leaves "", and a null entry, which adds "null".
    CommonModeCreateUiTemporaryLambda82(activeDateSpecificDayFlagState, activeDateSpecificDayFlag.toFloat())
    CommonModeCreateUiTemporaryLambda88(isActiveDateSpecificDay, false)
    // The index is fixed at 1 rather than read from a state, matching choice 1 in
    // CommonModeCreateUiTemporaryLambda142Lambda120Lambda119Lambda118.
    onCycleButtonChange(CommonModeCreateUiTemporaryLambda72(isActiveDateCycle), 1, CommonModeCreateUiTemporaryLambda81(activeDateSpecificDayFlagState).roundToInt().toString())
    return Unit
}

private fun CommonModeCreateUiTemporaryLambda157Lambda156(onCycleIntervalChange: (isCycleType: Boolean, cycle: String) -> Unit, intervalDayState: MutableState<String>, isActiveDateCycle: MutableState<Boolean>, intervalCycle: MutableState<Boolean>, it: Array<Pair<String, String?>?>): Unit {
    var intervalDay = ""
    it.forEach {
        intervalDay += it?.component1()
    }
    // The same minimum applies here: zero hours and zero minutes become one minute.
    if (intervalDay == "00时00分") {
        intervalDay = "00时01分"
    }
    CommonModeCreateUiTemporaryLambda97(intervalDayState, intervalDay)
    // Picking a time clears isActiveDateCycle. The callback still reads intervalCycle, which is
    // left unchanged.
    CommonModeCreateUiTemporaryLambda100(isActiveDateCycle, false)
    onCycleIntervalChange(CommonModeCreateUiTemporaryLambda93(intervalCycle), CommonModeCreateUiTemporaryLambda96(intervalDayState))
    return Unit
}
