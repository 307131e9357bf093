package com.peldevik.planB.plan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import kotlin.math.roundToInt

@Composable
internal fun AnyInputField(
    title: String,
    content: String,
    additionalText: String? = null,
    singleLine: Boolean = false,
    onChange: (String) -> Unit
) {

}

@Composable
internal fun DateSelection() {

}

@Composable
private fun CheckList(
    items: List<PlanListData>,
) {

}

@Composable
private fun TaskTitle(
    enabled: Boolean,
    isFavorite: Boolean,
    onFavoriteClick: () -> Unit,
    content: String,
    onChange: (String) -> Unit,
) {

}

@Composable
private fun TaskDescription(
    enabled: Boolean,
    isFavorite: Boolean,
    onFavoriteClick: () -> Unit,
    content: String,
    modifier: Modifier = Modifier,
    text: String? = null,
    singleLine: Boolean = false,
    onCheckedChange: (Boolean) -> Unit,
    onChange: (String) -> Unit,
) {

}

@Composable
private fun EventNote(
    content: String,
    modifier: Modifier = Modifier,
    onChange: (String) -> Unit,
) {

}

@Composable
private fun ReminderItem(
    icon: ImageVector,
    text: String,
    trackedState: List<Boolean> = emptyList(),
    onReminderChanged: (Int) -> Unit
) {

}

/**
 * These helpers only read or write MutableState.value. Each write schedules recomposition of the
 * composables that read that state.
 */
private fun getMode(iMode: MutableState<Int>) = iMode.value
private fun setMode(iMode: MutableState<Int>, mode: Int) {
    iMode.value = mode
}

private fun getSubMode(iSubMode: MutableState<Int>) = iSubMode.value
private fun setSubMode(iSubMode: MutableState<Int>, subMode: Int) {
    iSubMode.value = subMode
}

private fun getText(iText: MutableState<String>) = iText.value
private fun getFallbackText(iText: MutableState<String>) = iText.value
private fun setFallbackText(iText: MutableState<String>, backupText: String) {
    iText.value = backupText
}
private fun setTimeText(iText: MutableState<String>, timeText: String) {
    iText.value = timeText
}

private fun getFloatValue(iFloatValue: MutableState<Float>) = iFloatValue.value
private fun setFloatValue(iFloatValue: MutableState<Float>, floatValue: Float) {
    iFloatValue.value = floatValue
}

private fun getEnabled(iEnabled: MutableState<Boolean>) = iEnabled.value
private fun setEnabled(iEnabled: MutableState<Boolean>, enabled: Boolean) {
    iEnabled.value = enabled
}

private fun getChecked(iChecked: MutableState<Boolean>) = iChecked.value
private fun setChecked(iChecked: MutableState<Boolean>, checked: Boolean) {
    iChecked.value = checked
}

private fun getVisible(iVisible: MutableState<Boolean>) = iVisible.value
private fun setVisible(iVisible: MutableState<Boolean>, visible: Boolean) {
    iVisible.value = visible
}

private fun getExpanded(iExpanded: MutableState<Boolean>) = iExpanded.value
private fun setExpanded(iExpanded: MutableState<Boolean>, expanded: Boolean) {
    iExpanded.value = expanded
}

private fun applyModeZero(
    sendModeData: (mode: Int, subMode: Int, value: String?) -> Unit,
    iMode: MutableState<Int>,
    iSubMode: MutableState<Int>,
    iString: MutableState<String>,
    iFloat: MutableState<Float>
) {
    // The mode is written before the when, so each send reports mode 0. A sub-mode outside 0..2
    // updates the mode but sends nothing.
    setMode(iMode, 0)
    when(getSubMode(iSubMode)) {
        0 -> sendModeData(
            getMode(iMode), getSubMode(iSubMode), null
        )
        1 -> sendModeData(
            getMode(iMode), getSubMode(iSubMode), getText(iString)
        )
        2 -> sendModeData(
            getMode(iMode),
            getSubMode(iSubMode),
            getFloatValue(iFloat).roundToInt().toString()
        )
    }
}

private fun applyModeOne(
    toggled: Boolean, backupText: String,
    sendModeData: (mode: Int, subMode: Int, value: String?) -> Unit,
    mMode: MutableState<String>,
    iMode: MutableState<Int>,
    iSubMode: MutableState<Int>,
    iString: MutableState<String>,
    iFloat: MutableState<Float>
) {
    // When not toggled, only the backup text is restored into mMode. The mode is left unchanged
    // and nothing is sent.
    if (!toggled) {
        setFallbackText(mMode, backupText)
        return
    }
    // Same mapping as mode 0: sub-mode 0 sends null, 1 sends the text, and 2 sends the float
    // rounded to an integer string.
    setMode(iMode, 1)
    when (getSubMode(iSubMode)) {
        0 -> sendModeData(
            getMode(iMode), getSubMode(iSubMode), null
        )
        1 -> sendModeData(
            getMode(iMode), getSubMode(iSubMode), getText(iString)
        )
        2 -> sendModeData(
            getMode(iMode), getSubMode(iSubMode),
            getFloatValue(iFloat).roundToInt().toString()
        )
    }
}

private fun applyModeTwo(
    toggled: Boolean, backupText: String,
    sendModeData: (mode: Int, subMode: Int, value: String?) -> Unit,
    sendModeVisibilityData: (isVisible: Boolean) -> Unit,
    mMode: MutableState<String>,
    iMode: MutableState<Int>,
    mSubMode: MutableState<Int>,
    mVisible: MutableState<Boolean>
) {
    if (!toggled) {
        setFallbackText(mMode, backupText)
        return
    }
    // Mode 2 sends no value whatever the sub-mode. It always hides and reports false to the
    // visibility listener.
    setMode(iMode, 2)
    sendModeData(getMode(iMode), getSubMode(mSubMode), null)
    setVisible(mVisible, false)
    sendModeVisibilityData(false)
}

private fun applyToggleA(
    checked: Boolean,
    sendModeData: (mode: Int, subMode: Int, value: String?) -> Unit,
    iSubMode: MutableState<Int>,
    iMode: MutableState<Int>
) {
    // An unchecked toggle changes nothing and, unlike B and C, restores no backup text.
    if (checked) {
        setSubMode(iSubMode, 0)
        sendModeData(getMode(iMode), getSubMode(iSubMode), null)
    }
}

private fun applyToggleB(
    modeOn: Boolean, backupText: String,
    checked: Boolean,
    sendModeData: (mode: Int, subMode: Int, value: String?) -> Unit,
    iSubMode: MutableState<Int>,
    iMode: MutableState<String>,
    mMode: MutableState<Int>,
    iString: MutableState<String>
) {
    if (!modeOn) {
        setFallbackText(iMode, backupText)
        return
    }
    // With the mode on but unchecked, nothing is written or sent.
    if (checked) {
        setSubMode(iSubMode, 1)
        sendModeData(getMode(mMode), getSubMode(iSubMode), getText(iString))
    }
}

private fun applyToggleC(
    modeOn: Boolean, backupText: String,
    checked: Boolean,
    sendModeData: (mode: Int, subMode: Int, value: String?) -> Unit,
    iSubMode: MutableState<Int>,
    iMode: MutableState<String>,
    mMode: MutableState<Int>,
    iFloat: MutableState<Float>
) {
    if (!modeOn) {
        setFallbackText(iMode, backupText)
        return
    }
    if (checked) {
        // The float is rounded only for sending; iFloat keeps its fraction.
        setSubMode(iSubMode, 2)
        sendModeData(
            getMode(mMode),
            getSubMode(iSubMode),
            getFloatValue(iFloat).roundToInt().toString()
        )
    }
}

private fun applyDismiss(
    modeOn: Boolean, backupText: String,
    sendModeVisibilityData: (isVisible: Boolean) -> Unit,
    iMode: MutableState<String>,
    iModeText: MutableState<Int>,
    mMode: MutableState<Boolean>,
    visible: Boolean
) {
    if (!modeOn) {
        setFallbackText(iMode, backupText)
        return
    }
    // In mode 2 visibility requests are ignored, so the hidden state set by applyModeTwo stays
    // while the mode is 2.
    if (getMode(iModeText) == 2) {
        return
    }
    setVisible(mMode, visible)
    sendModeVisibilityData(visible)
}

private fun onTimeSelected(
    sendModeData: (mode: Int, subMode: Int, value: String?) -> Unit,
    iString: MutableState<String>,
    mEnabled: MutableState<Boolean>,
    mSubMode: MutableState<Int>,
    pair: Array<Pair<String, Any>?>
) {
    // A zero duration is raised to one hour
    val timeText = pair.joinToString(separator = "") { it?.first.toString() }.let {
        // A null slot joins as "null", so that text never equals the zero pattern and is kept as
        // it is.
        if (it == "00天00时")
            "00天01时"
        else
            it
    }
    setTimeText(iString, timeText)
    setEnabled(mEnabled, false)
    // The sub-mode sent is always 1. The text is read back after the write, so the adjusted value
    // is the one sent.
    sendModeData(getMode(mSubMode), 1, getText(iString))
}

private fun onValueSelected(
    sendModeData: (mode: Int, subMode: Int, value: String?) -> Unit,
    iFloat: MutableState<Float>,
    iChecked: MutableState<Boolean>,
    iSubMode: MutableState<Int>,
    pair: Array<Pair<String, Any>?>
) {
    // Each slot's first element is joined in order, so "1","2" gives "12". A null slot adds "null"
    // and an empty array gives "", and toFloat throws NumberFormatException on either.
    val value = pair.joinToString("") { it?.first.toString() }
    setFloatValue(iFloat, value.toFloat())
    setChecked(iChecked, false)
    // The sub-mode sent is always 2, whatever iSubMode holds. roundToInt rounds ties upward, so
    // 12.5 is sent as "13".
    sendModeData(
        getMode(iSubMode), 2,
        getFloatValue(iFloat).roundToInt().toString()
    )
}
