/*
 * Shows a full-screen Compose page listing the applications for one plan, where each applicant can
 * be messaged, accepted or rejected. start puts the plan code and id into the intent, and onCreate
 * reads them back and passes them to ApplyContent. ApplyContent fetches the list once when it
 * enters composition. Each row's accept or reject posts a decision and closes the activity on
 * success. Both requests share one loading flag, which draws a spinner over the list.
 */
package com.peldevik.planB.ui.main.apply

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import com.peldevik.planB.ui.letter.ChartActivity
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.PlanCodeRequest
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RandomApplyRequest
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.httpErrorToDesc
import kotlinx.coroutines.launch

class ApplyActivity : ComponentActivity() {

    companion object {
        /**
         * requireContext throws if the fragment is not attached, so call this only from an
         * attached fragment.
         */
        fun start(fragment: Fragment, planCode: String, planId: String) {
            val intent = Intent(fragment.requireContext(), ApplyActivity::class.java)
            intent.putExtra("extra_plan_code", planCode)
            intent.putExtra("extra_plan_id", planId)
            fragment.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string, so ApplyContent's non-null parameters hold and
        // the requests then send empty values.
        val planCode = intent.getStringExtra("extra_plan_code") ?: ""
        val planId = intent.getStringExtra("extra_plan_id") ?: ""
        setContent {
            ApplyContent(planCode, planId)
        }
    }
}


/**
 * Function: 申请页面
 *
 * @param planCode 计划的code
 */
@Composable
fun ApplyContent(planCode: String, planId: String) {
    val context = LocalContext.current
    // Set by both the initial fetch and any accept or reject, so whichever request finishes first
    // clears it.
    var loading by remember {
        mutableStateOf(false)
    }
    // Stays empty when the fetch fails, when the status is not success, or when data is null.
    var applyItems by remember {
        mutableStateOf<List<ApplyUiState>>(emptyList())
    }
    // Each stop pairs a fraction of the box height with a color; the array is spread into
    // verticalGradient as varargs.
    val colorStops = arrayOf(
        0.0f to Color(0xE6D1E5FF),
        0.9f to Color(0xE6FFE2F5),
        1.0f to Color(0xE6FFFFFF)
    )

    // Keyed on Unit, so it runs once when ApplyContent enters composition and is not restarted by
    // recomposition or by a new planCode.
    LaunchedEffect(key1 = Unit, block = {
        loading = true
        try {
            val service = RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)
            val response = service.getRandomApplyFor(PlanCodeRequest(planCode))
            if (response.status == HTTP_SUCCESS_CODE) {
                applyItems = response.data ?: emptyList()
            }
        } catch (e: Exception) {
            // A fetch failure is only logged and leaves the list empty with no toast, unlike the
            // accept and reject path.
            e.printStackTrace()
        } finally {
            loading = false
        }
    })

    // Tied to this composition, so leaving it cancels any accept or reject request still running.
    val coroutineScope = rememberCoroutineScope()

    Surface(modifier = Modifier.fillMaxSize(), color = Color.Transparent) {
        Column {
            // Weights 0.15 and 0.85 split the column height, which leaves the top 15% as an empty
            // transparent band.
            Spacer(modifier = Modifier.weight(0.15f))
            Box(
                modifier = Modifier
                    .weight(0.85f)
                    .fillMaxWidth()
                    .background(brush = Brush.verticalGradient(*colorStops))
            ) {
                Column {
                    Text(
                        modifier = Modifier.padding(start = 17.dp, top = 34.dp),
                        color = Color(0xFF333333),
                        text = "申请列表",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Divider(
                        modifier = Modifier.padding(top = 23.dp),
                        color = Color(0xFFBBBBBB)
                    )
                    // weight(1f) gives this box the height left between the header and the close
                    // button. The box stacks its children, so the spinner draws over the top
                    // center of the list.
                    Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                        LazyColumn {
                            // Keys must be unique, so two applications with the same userId would
                            // make LazyColumn throw.
                            items(applyItems, key = { it.userId }) {
                                ApplyItem(
                                    apply = it,
                                    onMessageClick = {
                                        ChartActivity.start(
                                            context = context,
                                            conversationId = it.userId,
                                            title = it.name ?: ""
                                        )
                                    },
                                    onActionClick = { accept ->
                                        coroutineScope.launch {
                                            // The outer it is still the row's application here, so
                                            // the request targets that applicant.
                                            loading = true
                                            try {
                                                val service = RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)
                                                // Accept sends deal "3" and reject sends "4". For
                                                // example, accepting user u1 on plan p9 posts
                                                // applicantUserId u1, deal "3", planId p9.
                                                val response = service.acceptRandomApplyFor(
                                                    RandomApplyRequest(
                                                        applicantUserId = it.userId,
                                                        deal = if (accept) "3" else "4",
                                                        planId = planId
                                                    )
                                                )
                                                // On success the activity is closed through a cast
                                                // of the composition context; if that context is not
                                                // an Activity, only the toast appears.
                                                if (response.status == HTTP_SUCCESS_CODE) {
                                                    Toast.makeText(context, "操作成功", Toast.LENGTH_LONG).show()
                                                    (context as? Activity)?.finish()
                                                } else {
                                                    // The server's message is shown when present,
                                                    // otherwise a fixed fallback text.
                                                    Toast.makeText(context, response.message ?: "未知错误", Toast.LENGTH_LONG).show()
                                                }
                                            } catch (e: Exception) {
                                                // Network or parsing exceptions are turned into
                                                // display text by httpErrorToDesc instead of being
                                                // rethrown.
                                                Toast.makeText(context, httpErrorToDesc(e), Toast.LENGTH_LONG).show()
                                            } finally {
                                                loading = false
                                            }
                                        }
                                    }
                                )
                            }
                        }
                        if (loading) {
                            CircularProgressIndicator(modifier = Modifier.size(64.dp))
                        }
                    }
                    Divider(color = Color(0xFFBBBBBB))
                    // Finishes the activity directly and does not wait for any request still
                    // running.
                    Text(
                        modifier = Modifier
                            .clickable { (context as? Activity)?.finish() }
                            .fillMaxWidth()
                            .padding(vertical = 16.dp), textAlign = TextAlign.Center,
                        color = Color(0xFF333333),
                        text = "关闭",
                        fontSize = 16.sp
                    )
                }
            }
        }
    }
}

@Composable
@Preview
fun ApplyContentPreview() {
    ApplyContent("", "")
}
