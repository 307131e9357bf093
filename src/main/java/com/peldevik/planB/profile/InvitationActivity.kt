/*
 * Shows the friend-invitation screen, where the user loads their invitation count and award states
 * from the server and then claims those awards. InvitationUi keeps all screen state in remembered
 * MutableState holders: the loading flag, the invite count, the claimable count and five stage
 * statuses. It passes the same holders to loadInvitation once and to pickupInvitationAward on each
 * claim tap, so network results write straight into what InvitationHead and VipItems draw. Each
 * stage status is one of three texts, and that text picks both the card highlight in VipItem and
 * the button VipPickup draws. A failed load or claim shows a snackbar and then closes the
 * activity.
 */
package com.peldevik.planB.profile

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.fragment.app.Fragment
import com.peldevik.planB.ui.common.MyApplicationTheme
import com.peldevik.planB.ui.common.PlanBar
import android.app.Activity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldevik.planB.R
import com.peldevik.planB.ui.common.LoadingDialog
import com.peldevik.planB.ui.common.PlanFilledButton
import com.peldevik.planB.ui.profile.award.InvitationActivity as AwardInvitationActivity
import com.peldevik.planB.ui.profile.award.InviteAwardViewModel
import com.peldevik.planB.user.CommonRequest
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserService
import kotlinx.coroutines.launch

/**
 * Hosts the Compose screen in a scaffold with a fixed title bar, a light grey background and a
 * snackbar host. That snackbar host state is handed down so the request functions can post their
 * messages to it.
 */
class InvitationActivity : ComponentActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContent {
			MyApplicationTheme(false, false) {
				val snackbarHostState = remember { SnackbarHostState() }
				// Here this resolves to the activity itself. The back action finishes it, and it
				// is also passed on as the Activity that the request functions finish on failure.
				val context = this
				Scaffold(
					modifier = Modifier,
					topBar = {
						PlanBar(
							"好友邀请",
							onBack = {
								context.finish()
							}
						)
					},
					snackbarHost = {
						SnackbarHost(hostState = snackbarHostState)
					},
					containerColor = Color(0xFFF9F9F9),
				) { innerPadding ->
					InvitationUi(context, innerPadding, snackbarHostState)
				}
			}
		}
	}

	companion object {
		/**
		 * Starts the screen from a fragment using the fragment's context, so it should be called
		 * while the fragment is attached.
		 */
		fun start(fragment: Fragment) {
			fragment.startActivity(Intent(fragment.context, InvitationActivity::class.java))
		}
	}
}

/**
 * Builds the scrolling screen body and owns its state. Until the first load finishes, the holders
 * show zero counts and placeholder stage texts.
 */
@Composable
fun InvitationUi(activity: Activity, innerPadding: PaddingValues, hostState: SnackbarHostState) {
    // While true, the LoadingDialog is drawn over the content. Both request functions set it
    // before their call and clear it on every exit path.
    val loading = remember {
        mutableStateOf(false)
    }
    val inviteNumber = remember {
        mutableStateOf(0)
    }
    // Set by loadInvitation to the count of per-invite rewards not yet claimed. The head's claim
    // button is enabled only while this is positive.
    val canPickupNum = remember {
        mutableStateOf(0)
    }
    // These placeholders are not one of the two claim states, so VipPickup draws them as disabled
    // outlined labels until loadInvitation overwrites them.
    val status0 = remember {
        mutableStateOf("第30位")
    }
    val status1 = remember {
        mutableStateOf("第50位")
    }
    val status2 = remember {
        mutableStateOf("第75位")
    }
    val status3 = remember {
        mutableStateOf("第100位")
    }
    val status4 = remember {
        mutableStateOf("第150位")
    }
    val scope = rememberCoroutineScope()
    // The effect is keyed on scope, which stays the same across recompositions. So the load runs
    // once when this composable enters composition, not on every state change.
    LaunchedEffect(scope) {
        loadInvitation(
            hostState,
            activity,
            loading,
            inviteNumber,
            canPickupNum,
            status0,
            status1,
            status2,
            status3,
            status4
        )
    }
    Column(
        modifier = Modifier
            .padding(innerPadding)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        InvitationHead(
            modifier = Modifier.padding(horizontal = 16.dp),
            inviteNumber = inviteNumber.value,
            status0.value,
            status1.value,
            status2.value,
            status3.value,
            status4.value,
            canPickupNum.value,
            {
                // For example, tapping the third stage gives it = 2. That sends award "4", and on
                // success status2 becomes the claimed text.
                scope.launch {
                    // stage awards are numbered "2".."6" on the server
                    pickupInvitationAward(
                        hostState,
                        activity,
                        loading,
                        canPickupNum,
                        status0,
                        status1,
                        status2,
                        status3,
                        status4,
                        (it + 2).toString()
                    )
                }
            },
            {
                // Award "1" is the per-invite reward. On success the claimable count drops to 0
                // locally, without reloading from the server.
                scope.launch {
                    pickupInvitationAward(
                        hostState,
                        activity,
                        loading,
                        canPickupNum,
                        status0,
                        status1,
                        status2,
                        status3,
                        status4,
                        "1"
                    )

                }
            })
        InvitationBottom(
            modifier = Modifier.padding(horizontal = 16.dp),
            activity,
        )
        Spacer(modifier = Modifier.height(10.dp))
    }
    // Drawn after the Column, so the dialog covers the content while a request is in flight.
    if (loading.value) {
        LoadingDialog()
    }

}

/**
 * Fetches invitation info for the current user and derives every displayed value from it. With no
 * signed-in user, the request still goes out, using an empty user id.
 */
private suspend fun loadInvitation(
    hostState: SnackbarHostState,
    activity: Activity,
    loading: MutableState<Boolean>,
    inviteNumber: MutableState<Int>,
    canPickupNum: MutableState<Int>,
    status0: MutableState<String>,
    status1: MutableState<String>,
    status2: MutableState<String>,
    status3: MutableState<String>,
    status4: MutableState<String>
) {
    try {
        loading.value = true
        val userService =
            RetrofitManager.createService(RetrofitManager.URL, UserService::class.java)
        val user = UserManager.user
        val userId = user?.userId.orEmpty()
        val request = CommonRequest(userId)
        val response = userService.queryInvitationInfo(request)
        // The flag is cleared before any snackbar is shown. showSnackbar suspends until the
        // snackbar is dismissed, and the dialog would otherwise stay up for that time.
        loading.value = false
        if (response.status == HTTP_SUCCESS_CODE) {
            val data = response.data
            // A success status with no data is handled like a failure: it shows a message and
            // closes the screen.
            if (data == null) {
                hostState.showSnackbar("无数据")
                activity.finish()
                return
            }
            inviteNumber.value = data.inviteNum
            // For example, inviteNum 12 with reward1 10 gives 2, and the head button reads "待领取
            // (2)". If reward1 exceeded inviteNum, the value would be negative and the button
            // would stay disabled.
            canPickupNum.value = data.inviteNum - data.reward1

            // Each stage follows the same rule. Below the threshold (30, 50, 75, 100, 150) it gets
            // "未领取". Otherwise a positive reward2..reward6 gives "已领取", and anything else gives
            // "待领取". For example, inviteNum 60 with reward2 = 1 and reward3 = 0 yields status0
            // "已领取", status1 "待领取", and "未领取" for the other three.
            status0.value = if (data.inviteNum < 30) "未领取" else if (data.reward2 > 0) {
                "已领取"
            } else {
                "待领取"
            }
            status1.value = if (data.inviteNum < 50) "未领取" else if (data.reward3 > 0) {
                "已领取"
            } else {
                "待领取"
            }
            status2.value = if (data.inviteNum < 75) "未领取" else if (data.reward4 > 0) {
                "已领取"
            } else {
                "待领取"
            }
            status3.value = if (data.inviteNum < 100) "未领取" else if (data.reward5 > 0) {
                "已领取"
            } else {
                "待领取"
            }
            status4.value = if (data.inviteNum < 150) "未领取" else if (data.reward6 > 0) {
                "已领取"
            } else {
                "待领取"
            }
        } else {
            // The activity finishes only after the suspended snackbar is dismissed, so the message
            // is seen before the screen closes.
            hostState.showSnackbar("${response.message} (code ${response.status})")
            activity.finish()
        }
    } catch (e: Exception) {
        // Any exception thrown by the request, such as a network failure, lands here. The flag
        // must be reset here because the reset after the call was skipped.
        loading.value = false
        hostState.showSnackbar("请求失败${e.localizedMessage}")
        activity.finish()
    }
}

/**
 * Sends a claim for one award. Index "1" is the per-invite reward, and "2".."6" are the stages
 * shown by status0..status4.
 */
internal suspend fun pickupInvitationAward(
    hostState: SnackbarHostState,
    activity: Activity,
    loading: MutableState<Boolean>,
    canPickupNum: MutableState<Int>,
    status0: MutableState<String>,
    status1: MutableState<String>,
    status2: MutableState<String>,
    status3: MutableState<String>,
    status4: MutableState<String>,
    awardIndex: String
) {
    try {
        loading.value = true
        val userService =
            RetrofitManager.createService(RetrofitManager.URL, UserService::class.java)
        val user = UserManager.user
        val userId = user?.userId.orEmpty()
        val request = InviteAwardViewModel.PickAwardRequest(userId, awardIndex)
        val response = userService.pickInvitationAward(request)
        loading.value = false
        // On success only local state changes and nothing is reloaded. An index outside "1".."6"
        // still shows the success snackbar but updates no holder.
        if (response.status == HTTP_SUCCESS_CODE) {
            hostState.showSnackbar("领取成功")
            when (awardIndex) {
                "1" -> {
                    canPickupNum.value = 0
                }

                "2" -> {
                    status0.value = "已领取"
                }

                "3" -> {
                    status1.value = "已领取"
                }

                "4" -> {
                    status2.value = "已领取"
                }

                "5" -> {
                    status3.value = "已领取"
                }

                "6" -> {
                    status4.value = "已领取"
                }
            }

        } else {
            hostState.showSnackbar("${response.message} (code ${response.status})")
            // A rejected claim closes the screen too, not only a failed load.
            activity.finish()
        }
    } catch (e: Exception) {
        loading.value = false
        hostState.showSnackbar("请求失败${e.localizedMessage}")
        activity.finish()
    }
}

/**
 * Draws the top card with the stage row, the invite count, a fixed reward line and the per-invite
 * claim button. onClick receives the stage position 0..4, and onPickup claims the per-invite
 * reward.
 */
@Composable
fun InvitationHead(
    modifier: Modifier,
    inviteNumber: Int,
    status0: String,
    status1: String,
    status2: String,
    status3: String,
    status4: String,
    canPickupNum: Int,
    onClick: (Int) -> Unit,
    onPickup: () -> Unit
) {
    // The Box aligns children to the top end. The card is pushed down 15dp, so the flag image
    // drawn later overlaps its top-right corner.
    Box(
        modifier = modifier
            .padding(top = 5.dp)
            .fillMaxWidth(),
        contentAlignment = Alignment.TopEnd
    ) {
        Column(
            modifier = Modifier
                .padding(top = 15.dp)
                .background(
                    color = Color.White,
                    RoundedCornerShape(
                        10.dp
                    )
                )
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            VipItems(
                modifier = Modifier
                    .padding(horizontal = 8.dp)
                    .padding(top = 26.dp)
                    .align(alignment = Alignment.CenterHorizontally),
                status0,
                status1,
                status2,
                status3,
                status4,
                onClick
            )
            Text(
                buildAnnotatedString {
                    withStyle(
                        SpanStyle(
                            color = Color(0xFF666666),
                            fontSize = 14.sp
                        )
                    ) {
                        append("已邀请好友")
                    }
                    withStyle(
                        SpanStyle(
                            color = Color.Black,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    ) {
                        // The padding spaces are part of the appended text, so they take the bold
                        // 16sp style.
                        append("  $inviteNumber  ")
                    }
                    withStyle(
                        SpanStyle(
                            color = Color(0xFF666666),
                            fontSize = 14.sp
                        )
                    ) {
                        append("位")
                    }
                },
                modifier = Modifier
                    .padding(top = 14.dp)
                    .align(alignment = Alignment.CenterHorizontally)
            )
            Text(
                buildAnnotatedString {
                    withStyle(
                        SpanStyle(
                            color = Color(0xFFFFB954),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    ) {
                        append("每邀请 1 人，即可获得")
                    }
                    withStyle(
                        SpanStyle(
                            color = Color(0xFFE32626),
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                    ) {
                        append(" 7 天会员奖励")
                    }
                },
                modifier = Modifier
                    .padding(top = 8.dp)
                    .align(alignment = Alignment.CenterHorizontally),
                fontWeight = FontWeight.Bold
            )
            // Enabled only when canPickupNum > 0. A count of 0, or a negative one, draws the grey
            // disabled colours and ignores taps.
            Button(
                onClick = {
                    onPickup()
                },
                modifier = Modifier
                    .padding(top = 8.dp, bottom = 16.dp)
                    .align(alignment = Alignment.CenterHorizontally),
                enabled = canPickupNum > 0,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFFEB685),
                    contentColor = Color.White,
                    disabledContentColor = Color.White,
                    disabledContainerColor = Color(0xFFC2C2C2)
                ),
                contentPadding = PaddingValues(horizontal = 49.dp, vertical = 10.dp)
            ) {
                Text(text = "待领取 ($canPickupNum)", fontSize = 14.sp)
            }
        }
        // Declared after the card Column, so it is drawn on top of it.
        Image(
            painter = painterResource(R.drawable.ic_flag_lock),
            contentDescription = null
        )
    }
}

/**
 * Draws the rules card and the invite button. That button opens the InvitationActivity from the
 * award package, not this screen.
 */
@Composable
fun InvitationBottom(modifier: Modifier, activity: Activity) {
    Column(
        modifier = modifier
            .padding(top = 12.dp)
            .background(
                color = Color.White,
                RoundedCornerShape(
                    10.dp
                )
            )
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "邀请说明",
            modifier = Modifier.padding(start = 22.dp, top = 15.dp),
            color = Color(0xFF333333),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        Column(
            modifier = Modifier
                .padding(horizontal = 13.dp)
                .padding(top = 6.dp)
                .border(
                    border = BorderStroke(1.dp, Color(0xFFF6DD9A)),
                    shape = RoundedCornerShape(
                        10.dp
                    )
                )
                .background(
                    color = Color.White,
                    RoundedCornerShape(
                        10.dp
                    )
                )
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A fixed text block. It is not derived from the thresholds or state used elsewhere in
            // this file.
            Text(
                text = """1.每邀请1名好友即可直接领取7天会员
2.邀请达到一定数量还可领取阶段奖励
·邀请达到25人可领取会员30天
·邀请达到50人可领取会员60天
·邀请达到75人可领取会员90天
·邀请达到100人可领取会员180天
·邀请达到150人可领取会员360天""",
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 13.dp),
                style = LocalTextStyle.current.copy(
                    color = Color(0xFF666666),
                    fontSize = 16.sp,
                    lineHeight = 20.sp
                )
            )
        }
        PlanFilledButton(
            modifier = Modifier
                .padding(horizontal = 45.dp)
                .padding(top = 13.dp, bottom = 21.dp),
            text = "立即邀请",
            onClick = {
                AwardInvitationActivity.start(activity)
            }
        )
    }
}

/**
 * Lays out five stage cards in a horizontally scrolling row, each with its claim button
 * underneath. The buttons are joined by thin line spacers, and each passes its fixed position 0..4
 * to onClick.
 */
@Composable
fun VipItems(
    modifier: Modifier, status0: String, status1: String, status2: String, status3: String,
    status4: String,
    onClick: (Int) -> Unit,
) {
    // Connector drawn after each button except the last one; its width comes from a dimension
    // resource.
    val lineModifier = Modifier
        .width(dimensionResource(R.dimen.invitation_line))
        .height(1.dp)
        .background(Color(0xFFE1D7BE))
    // A 2dp stub drawn before every button except the first, so the connectors meet the buttons
    // with no visible gap.
    val gapModifier = Modifier
        .width(2.dp)
        .height(1.dp)
        .background(Color(0xFFE1D7BE))
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The first column uses 2dp of start padding in place of a leading stub.
        Column {
            // Only a claimable stage is highlighted. Claimed, locked and placeholder stages all
            // draw the light style.
            VipItem(days = "30天", highlighted = status0 == "待领取")
            Row(
                modifier = Modifier.padding(start = 2.dp, top = 17.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                VipPickup(Modifier, status0, onClick = {
                    onClick(0)
                })
                Spacer(modifier = lineModifier)
            }
        }
        Column {
            VipItem(days = "60天", highlighted = status1 == "待领取")
            Row(
                modifier = Modifier.padding(top = 17.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Spacer(modifier = gapModifier)
                VipPickup(Modifier, status1, onClick = {
                    onClick(1)
                })
                Spacer(modifier = lineModifier)
            }
        }
        Column {
            VipItem(days = "90天", highlighted = status2 == "待领取")
            Row(
                modifier = Modifier.padding(top = 17.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Spacer(modifier = gapModifier)
                VipPickup(Modifier, status2, onClick = {
                    onClick(2)
                })
                Spacer(modifier = lineModifier)
            }
        }
        Column {
            VipItem(days = "180天", highlighted = status3 == "待领取")
            Row(
                modifier = Modifier.padding(top = 17.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Spacer(modifier = gapModifier)
                VipPickup(Modifier, status3, onClick = {
                    onClick(3)
                })
                Spacer(modifier = lineModifier)
            }
        }
        // The last column has no trailing connector, so the line ends at the final button.
        Column {
            VipItem(days = "360天", highlighted = status4 == "待领取")
            Row(
                modifier = Modifier.padding(top = 17.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Spacer(modifier = gapModifier)
                VipPickup(Modifier, status4, onClick = {
                    onClick(4)
                })
            }
        }
    }
}

/**
 * Draws a fixed-size rounded stage card. highlighted switches both the border colour and the icon
 * between its dark and light variants.
 */
@Composable
fun VipItem(modifier: Modifier = Modifier, days: String, highlighted: Boolean = false) {
    Column(
        modifier = modifier
            .size(
                width = dimensionResource(R.dimen.invitation_width),
                height = dimensionResource(R.dimen.invitation_height)
            )
            .background(
                Color.White,
                RoundedCornerShape(6.dp)
            )
            .border(
                BorderStroke(2.dp, if (highlighted) Color(0xFFECCB66) else Color(0xFFFFEDBF)),
                RoundedCornerShape(6.dp),
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(if (highlighted) R.drawable.ic_vip_dark else R.drawable.ic_vip_light),
            contentDescription = null
        )
        Text(
            text = days,
            modifier = Modifier.padding(top = 6.dp),
            style = TextStyle(
                color = Color.Black, fontSize = 12.sp, fontWeight = FontWeight.Bold
            )
        )
    }
}


/**
 * Chooses the button from the exact state text. "已领取" draws an inert filled button, and "待领取"
 * draws a live button that calls onClick. Any other text is drawn as an inert outlined label.
 */
@Composable
fun VipPickup(modifier: Modifier, state: String, onClick: () -> Unit) {
    // The interaction source is attached only to the claimable button. Its pressed state swaps in
    // the darker background while a finger is down.
    val interactionSource = remember { MutableInteractionSource() }
    var isPressed = interactionSource.collectIsPressedAsState().value
    val backgroundColor =
        if (isPressed) Color(0xFFECC71E) else Color(0xFFFFE158)
    if (state == "已领取") {
        // The click does nothing, so a claimed stage cannot be claimed again from here.
        Button(
            onClick = {},
            modifier = modifier.size(width = 50.dp, height = 22.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFFFEDBF),
                contentColor = Color.White
            ),
            contentPadding = PaddingValues(0.dp)
        ) {
            Text("已领取", fontSize = 10.sp)
        }
    } else if (state == "待领取") {
        Button(
            onClick = onClick,
            modifier = modifier.size(width = 50.dp, height = 22.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = backgroundColor,
                contentColor = Color.White
            ),
            contentPadding = PaddingValues(0.dp),
            interactionSource = interactionSource
        ) {
            Text("待领取", fontSize = 10.sp)
        }
    } else {
        // This branch covers the below-threshold status and the initial placeholders. Either text
        // is shown as-is, and taps are ignored.
        OutlinedButton(
            onClick = {},
            modifier = modifier.size(width = 50.dp, height = 22.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = Color.White,
                contentColor = Color(0xFFBBBBBB)
            ),
            border = BorderStroke(2.dp, Color(0xFFF6DD9A)),
            contentPadding = PaddingValues(0.dp)
        ) {
            Text(state, fontSize = 10.sp)
        }
    }
}

/**
 * Preview with mixed sample states: one stage of each kind and 10 claimable invites, with no-op
 * callbacks.
 */
@Preview
@Composable
fun PreviewInvitationHead() {
    InvitationHead(
        modifier = Modifier.padding(horizontal = 16.dp),
        30,
        "已领取",
        "待领取",
        "未领取",
        "已领取",
        "已领取",
        10,
        {}, {})
}
