package com.peldevik.planB.plan

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldevik.planB.ui.common.PlanButton
import com.peldevik.planB.ui.common.PlanContentTitle
import com.peldevik.planB.ui.common.PlanInput
import com.peldevik.planB.ui.common.PlanSlider
import com.peldevik.planB.ui.common.PlanSwitch
import com.peldevik.planB.ui.common.PlanTips
import com.peldevik.planB.ui.plan.PlanConstant
import com.peldevik.planB.web.http.ImFriend
import kotlin.math.roundToInt

/**
 * All plan values come in as parameters and every change goes out through a callback, so the
 * caller owns them and must pass updated values back. Only dialog visibility is held here.
 */
@Composable
fun CommonModeCreateUiSafe(
    modifier: Modifier,
    title: String = "安全功能",
    tips: String = "",
    createType: String,
    normalModeText: String = "普通模式",
    longModeText: String = "长期模式",
    unlockItemLabel: String = "道具开锁",
    itemCountTitle: String = "需要道具数量",
    maxTimeLabel: String = "计划最长时间",
    adminOfflineLabel: String = "管理者离线开锁",
    selectFriendLabel: String = "选择好友",
    friendHint: String?,
    starFriends: List<ImFriend>,
    inputEnabled: Boolean = false,
    vipHint: String = "开通会员即可进行扩展功能设置",
    level: Int = 1,
    propEnabled: Boolean = true,
    propCount: Int = 1,
    maxTimeEnabled: Boolean = true,
    maxDays: Int = 30,
    adminUnlockEnabled: Boolean = true,
    friendName: String = "",
    onLevelChanged: (Int) -> Unit,
    onPropChanged: (Boolean) -> Unit,
    onPropCountChanged: (Int) -> Unit,
    onMaxTimeChanged: (Boolean) -> Unit,
    onMaxTimeCountChanged: (Int) -> Unit,
    onAdminUnlockChanged: (Boolean) -> Unit,
    onFriendSelected: (ImFriend) -> Unit,
) {
    // remember keeps these flags across recomposition but not across a configuration change, so an
    // open dialog closes on rotation.
    var frequencyDialogShown by remember { mutableStateOf(false) }
    var tipsShown by remember { mutableStateOf(false) }
    var friendDialogShown by remember { mutableStateOf(false) }
    var needVIpMessage by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
        Column(
            modifier = modifier
                .fillMaxWidth()
                .background(color = Color.White, shape = RoundedCornerShape(22.dp))
                .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ){
            Row (
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PlanContentTitle(
                    modifier = Modifier,
                    title = title,
                    onTipsClick = {
                        tipsShown = true
                    },
                )
            }
            Row (
                modifier = Modifier
                    .padding(horizontal = 26.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Level 1 is the normal mode and level 2 the long mode; a button is highlighted
                // when level matches its value.
                PlanButton(Modifier,
                    normalModeText,
                    level == 1,
                    true,
                    onClick = {
                    onLevelChanged(1)
                })
                PlanButton(Modifier,
                    longModeText,
                    level == 2,
                    true,
                    onClick = {
                    onLevelChanged(2)
                })
            }
            Row(
                modifier = Modifier
                    .padding(start = 22.dp, top = 20.dp, end = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ){
                Text(
                    modifier = Modifier
                        .weight(weight = 1f)
                        .padding(vertical = 5.dp),
                    text = unlockItemLabel,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The switch appears only in long mode (level 2), so in normal mode the setting
                // cannot be toggled here and keeps whatever value the caller passes.
                if (level == 2) {
                    PlanSwitch(modifier = Modifier,
                        enabledValue = propEnabled,
                        onValueChanged = {
                            onPropChanged(it)
                        })
                }
            }
            // The slider reports a Float, and roundToInt turns 37.6 into 38 before it reaches the
            // caller.
            PlanSlider(Modifier.padding(start = 22.dp, top = 10.dp, end = 22.dp),
                itemCountTitle,
                propCount.toFloat(),
                120f,
                120,
                propEnabled,
                onValueChanged = {
                   onPropCountChanged(it.roundToInt())
                })
            Row(
                modifier = Modifier
                    .padding(start = 22.dp, top = 20.dp, end = 13.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = maxTimeLabel,
                    modifier = Modifier.padding(end = 10.dp).padding(vertical = 5.dp),
                    color = Color(0xff333333),
                    fontSize = 14.sp,
                    style = MaterialTheme.typography.bodyMedium)
                Image(
                painter = painterResource(id = com.peldevik.planB.R.drawable.ic_vip_tips),
                contentDescription = null)
                // The spacer pushes the switch to the row's end, which the label's weight does in
                // the other rows.
                if (level == 2) {
                    Spacer(modifier = Modifier.weight(1f))
                    PlanSwitch(modifier = Modifier,
                        enabledValue = maxTimeEnabled,
                        onValueChanged = {
                            onMaxTimeChanged(it)
                        })
                }
            }
            // The input shows the current maxDays, e.g. 30 displays as "30天".
            PlanInput(modifier = Modifier.padding(start = 50.dp, top = 14.dp, end = 50.dp).fillMaxWidth(),
                inputText = "${maxDays}天",
                inputHint = "——",
                onViewClick = {
                    // Without the extended features, the membership prompt is shown instead of the picker.
                    if (inputEnabled) {
                        frequencyDialogShown = true
                    } else {
                        needVIpMessage = vipHint
                    }
                })
            // The admin-offline and friend-selection sections exist only when the plan is not
            // created for oneself.
            if (createType != "self") {
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        modifier = Modifier
                            .padding(start = 22.dp, top = 20.dp, end = 13.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            modifier = Modifier
                                .weight(weight = 1f)
                                .padding(vertical = 5.dp),
                            text = adminOfflineLabel,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        if (level == 2) {
                            PlanSwitch(modifier = Modifier,
                                enabledValue = adminUnlockEnabled,
                                onValueChanged = {
                                    onAdminUnlockChanged(it)
                                })
                        }
                    }
                    PlanInput(
                        modifier = Modifier
                            .padding(start = 50.dp, top = 14.dp, end = 50.dp)
                            .fillMaxWidth(),
                        inputText = "3天",
                        inputHint = "——",
                        onViewClick = {

                        })
                }
                Text(
                    modifier = Modifier.padding(start = 22.dp, top = 20.dp, end = 22.dp),
                    text = selectFriendLabel,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Friend picking works only in long mode; taps in normal mode do nothing, and the
                // hint shows a dash.
                PlanInput(
                    modifier = Modifier
                        .padding(start = 50.dp, top = 14.dp, end = 50.dp)
                        .fillMaxWidth(),
                    inputText = friendName,
                    inputHint = if (level == 1) "——" else "选择好友中的长期使用者/管理者",
                    showRightText = friendHint,
                    onViewClick = {
                        if (level == 2) {
                            // In long mode an empty list shows an explanatory toast instead of an
                            // empty picker.
                            if (starFriends.isEmpty()) {
                                Toast.makeText(
                                    context,
                                    "完成一个达到28天的远程蓝牙锁计划，双方即可成为长期使用者/管理者，目前没有好友符合条件",
                                    Toast.LENGTH_LONG
                                ).show()
                                // This returns from the click lambda only, so the dialog flag
                                // stays false when no friend qualifies.
                                return@PlanInput
                            }
                            friendDialogShown = true
                        }
                    },
                )
            }
        }
        // Dialog branches observed from remember-backed or reactive state.
        if (frequencyDialogShown) {
            val frequencyDialogItems = PlanConstant.initFrequencyDayItems(1)
            // The callback gets one selection per column, each pairing an index with the chosen
            // item.
            SelectedDialog(listOf(frequencyDialogItems), onDialogDismiss = {
                frequencyDialogShown = false
            }) {
                // The flag is cleared before the callback runs, so the dialog closes even if the
                // caller recomposes with new values.
                frequencyDialogShown = false
                // Only one column is passed to the dialog, so first() is that column's selection.
                // The cast fails if its item is not a WheelItem.
                val item = it.first().second as WheelItem
                // The day count is read back from the wheel label by taking the text before "天",
                // so "30天" gives 30. This matches the "${maxDays}天" format shown in the input
                // above. A label whose prefix is not an integer makes toInt throw.
                onMaxTimeCountChanged(item.name.split("天").first().toInt())
            }
        }
        if (tipsShown) {
            PlanTips(title = title, msg = tips, onDismiss = {
                tipsShown = false
            })
        }

        // The membership dialog stays visible while the message is non-null; retry clears it.
        needVIpMessage?.let {
            NeedVipDialog(message = it, retry = {
                needVIpMessage = null
            })
        }

        if (friendDialogShown) {
            val friendDialogItems = initFriends(starFriends)
            SelectedDialog(listOf(friendDialogItems), onDialogDismiss = {
                friendDialogShown = false
            }) {
                friendDialogShown = false
                // The selected index is used directly on starFriends, so initFriends must keep the
                // list's order and length. This dialog only opens after the emptiness check in the
                // click handler.
                onFriendSelected(starFriends[it.first().first])
            }
        }
}
