/*
 * Shows the signed-in user's applications fetched through getMyRandomApply, one card per entry.
 * The activity reads the user id once and hands it to the composables. MyApplyRandomPlanContent
 * supplies the theme, the top bar, the snackbar host and the background. MyApplyRandomPlanUi keeps
 * the loading flag and the list as remembered state, loads the list once when it enters
 * composition, reports failures through the shared snackbar host, and draws a spinner over the
 * list while loading. Each card's button opens ChartActivity for that entry's user id and name.
 */
package com.peldevik.planB.ui.creation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.peldevik.planB.user.UserManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.peldevik.planB.R
import com.peldevik.planB.ui.common.MyApplicationTheme
import com.peldevik.planB.ui.common.PlanBar
import com.peldevik.planB.ui.letter.ChartActivity
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.MyRandomApplyListItem
import com.peldevik.planB.web.http.MyRandomRequest
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.httpErrorToDesc

class MyApplyRandomPlanActivity: ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no signed-in user the id becomes an empty string, and the list request is still
        // sent with it.
        val user = UserManager.user
        val userId = user?.userId ?: ""

        setContent {
            MyApplyRandomPlanContent(userId = userId)
        }
    }

    companion object {
        /**
         * No extras are put on the intent, because the screen takes the user from UserManager
         * itself.
         */
        fun start(activity: Activity) {
            val intent = Intent(activity, MyApplyRandomPlanActivity::class.java)
            activity.startActivity(intent)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyApplyRandomPlanContent(
    userId: String
) {
    // The context is captured so that back can finish the hosting Activity. Where the context is
    // not an Activity, as in a preview, back does nothing.
    val context = LocalContext.current
    MyApplicationTheme {
        // The snackbar state is remembered here and passed down, so the loader's error messages
        // appear inside this Scaffold.
        val snackbarHostState = remember { SnackbarHostState() }

        Scaffold(
            modifier = Modifier.Companion,
            topBar = {
                PlanBar(
                    title = "我申请的漂流锁",
                    onBack = {
                        when (context) {
                            is Activity -> {
                                context.finish()
                            }

                            else -> {

                            }
                        }
                    }
                )
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            containerColor = Color(0xFFF9F9F9),
            content = { innerPadding ->
                MyApplyRandomPlanUi(
                    innerPaddingValues = innerPadding,
                    userId = userId,
                    hostState = snackbarHostState
                )
            },
        )

    }
}

@Composable
fun MyApplyRandomPlanUi(
    innerPaddingValues: PaddingValues,
    userId: String,
    hostState: SnackbarHostState
) {
    val context = LocalContext.current
    // Loading starts as true, so the spinner is already visible on the first frame, before the
    // effect runs.
    var loading by remember {
        mutableStateOf(true)
    }
    var applyList by remember {
        mutableStateOf<List<MyRandomApplyListItem>>(emptyList())
    }

    // Because the key is Unit, the load runs once per entry into composition. It does not run
    // again on recomposition or when userId changes.
    LaunchedEffect(Unit) {
        loading = true
        try {
            val result = RetrofitManager.createService(
                RetrofitManager.URL,
                PlanService::class.java
            ).getMyRandomApply(MyRandomRequest(userId))
            // The list is replaced only when the status equals HTTP_SUCCESS_CODE. Otherwise it
            // keeps its previous value, which is empty on the first load.
            if (result.status == HTTP_SUCCESS_CODE) {
                applyList = result.data
            } else {
                // showSnackbar suspends until the snackbar is dismissed or times out. The finally
                // block waits for it, so the spinner stays visible while the error message is
                // shown.
                hostState.showSnackbar(result.message ?: "未知错误")
            }
        } catch (e: Exception) {
            // Any exception thrown while building the service or making the call is turned into
            // readable text by httpErrorToDesc.
            hostState.showSnackbar(httpErrorToDesc(e))
        } finally {
            // Loading is cleared on every path: success, an error status, or an exception.
            loading = false
        }
    }

    LazyColumn(
        modifier = Modifier.padding(innerPaddingValues),
        contentPadding = PaddingValues(horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Rows are keyed by planId so they keep their identity across updates. LazyColumn requires
        // the keys to be unique, and two entries with the same planId make it throw.
        items(
            applyList,
            key = { it.planId }
        ) { item ->
            MyApplyRandomPlanItem(item, onChartClick = {
                ChartActivity.start(context, item.userId, item.name)
            })
        }
    }

    // The spinner is composed after the list, so it is drawn on top of it. The full-size Box
    // centres it, and the scaffold padding on the spinner offsets it below the top bar.
    if (loading) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(innerPaddingValues)
                    .size(64.dp)
            )
        }
    }
}


/**
 * The item is nullable so a preview can render a card with no data. Every field then falls back: a
 * placeholder image, a placeholder name, and the default labels.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyApplyRandomPlanItem(
    item: MyRandomApplyListItem?,
    onChartClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFFCAE2FF),
                        Color(0xFFFFE5E5)
                    )
                ), shape = RoundedCornerShape(20.dp)
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // The header row holds the avatar, the name and the button. The name takes all remaining
        // width, which pushes the button to the end.
        Row(
            modifier = Modifier
                .padding(horizontal = 17.dp)
                .padding(top = 19.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The launcher icon is shown while the image loads, and also when headImg is null or
            // fails to load.
            AsyncImage(
                model = item?.headImg,
                contentDescription = null,
                modifier = Modifier
                    .size(38.dp)
                    .clip(RoundedCornerShape(4.dp)),
                placeholder = painterResource(R.mipmap.ic_launcher),
                error = painterResource(R.mipmap.ic_launcher)
            )

            Text(
                text = item?.name ?: "<未命名>",
                modifier = Modifier
                    .padding(horizontal = 10.dp)
                    .weight(1.0f),
                fontSize = 16.sp,
                color = Color(0xFF333333)
            )

            FilledTonalButton(
                onClick = { onChartClick() },
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = Color(0xFFA9E9FF),
                    contentColor = Color(0xFF666666)
                ),
            ) {
                Text(text = "群聊")
            }
        }

        // Only the value "1" selects the first label. Any other value, including null, selects the
        // second.
        val planType = when (item?.planInfo?.planType) {
            "1" -> "卡牌计划"
            else -> "时间计划"
        }

        // The same rule applies here: "1" gives the first role label, and anything else, null
        // included, gives the other.
        val planCreateUserRole = when (item?.planInfo?.createUserRole) {
            "1" -> "管理者"
            else -> "参与者"
        }

        val planLimitTime = item?.planInfo?.planLimitTime

        // trimMargin removes everything up to and including each "|". It also drops the trailing
        // line, which holds only whitespace, so the text has exactly three lines. The order of the
        // modifiers matters: the outer padding sets the margin, the background fills the area
        // inside it, and the inner padding keeps the text inside the coloured box.
        Text(
            text = """类型：$planType
                    |状态：等待${planCreateUserRole}同意
                    |最长时间：${planLimitTime}天
                """.trimMargin(),
            modifier = Modifier
                .padding(horizontal = 17.dp, vertical = 10.dp)
                .background(shape = RoundedCornerShape(10.dp), color = Color(0xFFB1DCFF))
                .padding(horizontal = 15.dp, vertical = 10.dp)
                .fillMaxWidth(),
            color = Color(0xFF666666)
        )
    }
}

/**
 * The previews pass an empty user id and a null item, so they exercise the fallback paths.
 */
@Preview
@Composable
fun PreviewMyApplyRandomPlan() {
    MyApplyRandomPlanContent("")
}

@Preview
@Composable
fun PreviewMyApplyRandomPlanItem() {
    // With a null item the card shows every default: the launcher icon, the placeholder name and
    // the second label of each mapping.
    MyApplyRandomPlanItem(
        null,
        onChartClick = {}
    )
}
