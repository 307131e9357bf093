/*
 * Shows a paged list of notices for the signed-in user in a Compose screen. The activity reads the
 * user id once and hands it to MyNoticeContent. That function wraps the screen in the theme and a
 * Scaffold with a back bar and a snackbar host. MyNoticeUi builds a Pager over MyPagingSource and
 * renders its items with MyNoticeItemUi. It adds a loading row while the first load or an append
 * is in progress and reports a failed first load through the shared snackbar host.
 */
package com.peldevik.planB.ui.profile.notice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.peldevik.planB.user.UserManager
import android.app.Activity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.LoadState
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.compose.collectAsLazyPagingItems
import com.peldevik.planB.ui.common.MyApplicationTheme
import com.peldevik.planB.ui.common.PlanBar
import com.peldevik.planB.web.http.httpErrorToDesc
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.launch

class NoticeActivity : ComponentActivity() {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, NoticeActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no signed-in user, an empty id is passed through and the query is still made with
        // it.
        val id = UserManager.user?.userId ?: ""
        setContent {
            MyNoticeContent(userId = id)
        }
    }
}

@Composable
fun MyNoticeContent(userId: String) {
    // The context is only cast when back is pressed; if it is not an Activity, back does nothing.
    val activity = LocalContext.current

    MyApplicationTheme(false, false) {
        val hostState = remember { SnackbarHostState() }

        Scaffold(modifier = Modifier,
            topBar = {
                PlanBar(title = "公告", onBack = { (activity as? Activity)?.finish() })
            },
            snackbarHost = { SnackbarHost(hostState = hostState) },
            containerColor = Color(0xFFF9F9F9),
            content = { MyNoticeUi(it, userId, hostState) })
    }
}

@Composable
fun MyNoticeUi(
    innerPaddingValues: PaddingValues,
    userId: String,
    hostState: SnackbarHostState
) {
    // Remembering the Pager keeps one Pager, and its paging state, across recompositions. Its page
    // size of 10 matches the 10 records MyPagingSource requests per page.
    val remindPager =
        remember { Pager(PagingConfig(pageSize = 10, enablePlaceholders = true)) { MyPagingSource(userId) } }
    val lazyItems = remindPager.flow.collectAsLazyPagingItems()
    val scope = rememberCoroutineScope()

    Column(
        Modifier
            .padding(innerPaddingValues)
            .fillMaxWidth()
    ) {
        Divider(
            Modifier.padding(horizontal = 12.dp),
            color = Color(0xFFD4D4D4)
        )
        LazyColumn {
            // Only the initial or refresh load drives this branch. Loading puts a progress row
            // above the items. An error launches a snackbar with the text that httpErrorToDesc
            // derives from the thrown exception.
            when (val refresh = lazyItems.loadState.refresh) {
                LoadState.Loading -> {
                    item {
                        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator()
                            Text(text = "載入中...", Modifier.padding(horizontal = 8.dp))
                        }
                    }
                }
                is LoadState.Error -> {
                    scope.launch { hostState.showSnackbar(httpErrorToDesc(refresh.error)) }
                }
                else -> {}
            }
            // With placeholders enabled, a slot can be null until its page arrives; such slots
            // render nothing. Reading an index also lets Paging decide to load more pages.
            items(lazyItems.itemCount) { index ->
                lazyItems[index]?.let { item ->
                    MyNoticeItemUi(item)
                }
            }

            // A footer spinner is shown only while the next page is being appended.
            if (lazyItems.loadState.append == LoadState.Loading) {
                item {
                    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator()
                        Text(text = "載入中...", Modifier.padding(horizontal = 8.dp))
                    }
                }
            }
        }
    }
}

@Composable
fun MyNoticeItemUi(item: NoticeUiState) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 10.dp, start = 12.dp, end = 12.dp)
    ) {
        Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = item.title,
                Modifier.weight(1f),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF111111)
            )
            Text(
                text = SimpleDateFormat("yyyy-MM-dd").format(Date(item.time)),
                fontSize = 14.sp,
                color = Color(0xFF333333)
            )
        }
        Text(
            text = item.notice,
            Modifier
                .padding(horizontal = 8.dp)
                .padding(top = 12.dp),
            fontSize = 15.sp,
            color = Color(0xFF111111),
            lineHeight = 21.sp
        )
        Divider(
            modifier = Modifier.padding(top = 15.dp),
            color = Color(0xFFD4D4D4)
        )
    }
}

@Preview
@Composable
fun PreviewMyNotice() {
    // An empty user id lets the preview build the screen without a signed-in user.
    MyNoticeContent("")
}

@Preview
@Composable
fun PreviewMyNoticeItem() {
    // The current time is used so the preview shows today's date in the header row.
    MyNoticeItemUi(NoticeUiState("", "你好", System.currentTimeMillis(), "注意"))
}
