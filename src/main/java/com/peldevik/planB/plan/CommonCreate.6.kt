package com.peldevik.planB.plan

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.peldevik.planB.web.http.ImFriend
import jsc.kit.wheel.base.WheelItem

private fun readFlag(s: MutableState<Boolean>) = s.value

private fun setFlag(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun readFlag2(s: MutableState<Boolean>) = s.value

private fun setFlag2(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun readFlag3(s: MutableState<Boolean>) = s.value

private fun setFlag3(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun readText(s: MutableState<String>) = s.value

private fun confirmResult(res: Boolean, tips: String, fail: MutableState<String>, need: MutableState<Boolean>) {
    if (!res) setText(fail, tips) else setFlag(need, true)
}

// Joins the picked wheel values, drops the last character and parses the rest as a number
private fun pickIndex(onPick: (Int) -> Unit, gate: MutableState<Boolean>, res: Array<Pair<String, Any?>?>) {
    val sb = StringBuilder()
    for (it in res) sb.append(it?.first)
    // Example: picks "1", "5", "x" join to "15x", which parses as 15. A null entry appends "null",
    // which makes toInt throw. An empty result makes substring throw.
    val text = sb.substring(0, sb.length - 1)
    val index = text.toInt()
    // The gate closes only after parsing succeeds, so a throw leaves it open.
    setFlag(gate, false)
    onPick(index)
}

private fun friendsWheelItems(friends: List<ImFriend>): Array<WheelItem> = Array(friends.size) { WheelItem(friends[it].name) }

private fun pickFriend(gate: MutableState<Boolean>, onPick: (ImFriend) -> Unit, friends: List<ImFriend>, res: Array<Pair<String, Any?>?>) {
    // The gate closes before the null check, so an empty pick still closes it.
    setFlag3(gate, false)
    val pick = res[0] ?: return
    // second must be a Number indexing friends, in the same order friendsWheelItems built.
    onPick(friends[(pick.second as Number).toInt()])
}

@Composable
fun NeedVipDialog(tips: String, onClick: () -> Unit) = AlertDialog(onDismissRequest = {}, confirmButton = { TextButton(onClick = onClick) { Text("确定") } }, title = { Text("提示") }, text = { Text(tips) })
