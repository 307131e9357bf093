/*
 * Shows a screen where the user picks one of two VIP icons and saves the choice to the server.
 * Icon codes are 1-based positions in the icon list. The code starts from the cached user's
 * vipLogo, and each tap runs changeVipIcon in a coroutine. That call drives the loading dialog,
 * reports failures in a snackbar, and on success updates the cached user and sets RESULT_OK. The
 * screen is opened through start with startActivityForResult, so the caller can tell whether the
 * icon changed.
 */
package com.peldevik.planB.ui.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.peldevik.planB.ui.common.MyApplicationTheme
import com.peldevik.planB.user.UserManager
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Divider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.peldevik.planB.R
import com.peldevik.planB.ui.common.LoadingDialog
import com.peldevik.planB.ui.common.PlanBar
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserModifyRequest
import com.peldevik.planB.web.http.UserService
import com.peldevik.planB.web.http.httpErrorToDesc
import kotlinx.coroutines.launch

class VipIconSetActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once at creation; it is null when no user is cached or the user has no logo, and
        // then no row shows a check mark.
        val icon = UserManager.user?.vipLogo

        setContent {
            MyApplicationTheme(false, false) {
                VipIconSetActivityContent(icon)
            }
        }
    }

    companion object {
        fun start(activity: Activity, requestCode: Int) {
            // RESULT_OK is set only by a successful changeVipIcon; otherwise the caller receives
            // the default canceled result.
            activity.startActivityForResult(Intent(activity, VipIconSetActivity::class.java), requestCode)
        }
    }
}

@Composable
fun VipIconSetActivityContent(icon: Int?) {
    val context = LocalContext.current
    val hostState = remember { SnackbarHostState() }
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            PlanBar(title = "设置会员图标", false, onBack = {
                if (context is Activity) context.finish()
            })
        },
        snackbarHost = { SnackbarHost(hostState = hostState) },
        containerColor = Color(0xFFF9F9F9)
    ) { innerPadding ->
        VipIconSetContent(Modifier, innerPadding, hostState, icon)
    }
}

@Composable
fun VipIconSetContent(modifier: Modifier, innerPadding: PaddingValues, hostState: SnackbarHostState, icon: Int?) {
    val context = LocalContext.current
    // Keyed on nothing, so it keeps the first icon value across recompositions; it changes only
    // after the server confirms a new icon.
    val vipIcon = remember { mutableStateOf(icon) }
    val loading = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    Column(
        modifier = modifier
            .padding(innerPadding)
            .fillMaxWidth()
            .background(Color.White)
    ) {
        // List order fixes the codes: the lock icon is 1 and the crown is 2.
        val icons = listOf(R.drawable.ic_vip_lock, R.drawable.ic_vip_crown)
        for (index in icons.indices) {
            VipIconItem(
                modifier = Modifier,
                icon = icons[index],
                checked = vipIcon.value == index + 1,
                onCheckedChanged = {
                    coroutineScope.launch {
                        // The selection moves only on success, so the screen never marks an icon
                        // the server rejected.
                        if (changeVipIcon(context, hostState, loading, index + 1)) {
                            vipIcon.value = index + 1
                        }
                    }
                }
            )
            Divider(color = Color(0xFFF9F9F9))
        }
    }
    // Drawn outside the Column so the dialog covers the screen while a request is running.
    if (loading.value) LoadingDialog()
}

/**
 * Returns true only when the response status equals HTTP_SUCCESS_CODE; any other status or a
 * thrown exception yields false after a snackbar.
 */
private suspend fun changeVipIcon(
    context: Context,
    hostState: SnackbarHostState,
    loading: MutableState<Boolean>,
    icon: Int
): Boolean {
    loading.value = true
    try {
        val api = RetrofitManager.createService(RetrofitManager.URL, UserService::class.java)
        val response = api.modifyUserInfo(
            UserModifyRequest(
                userId = UserManager.user?.userId ?: "",
                vipLogo = icon
            )
        )
        // Cleared before showSnackbar, which suspends until the snackbar is dismissed; otherwise
        // the dialog would stay up behind the message.
        loading.value = false
        return if (response.status == HTTP_SUCCESS_CODE) {
            val user = UserManager.user
            user?.vipLogo = icon
            // Reassigning runs UserManager.user's setter with the changed logo, not just a
            // mutation of the same object.
            UserManager.user = user
            // Lets the caller of start see that the icon changed.
            if (context is Activity) context.setResult(Activity.RESULT_OK)
            true
        } else {
            hostState.showSnackbar("请求失败" + response.message)
            false
        }
    } catch (e: Exception) {
        loading.value = false
        hostState.showSnackbar("请求失败" + httpErrorToDesc(e))
    }
    return false
}

@Composable
fun VipIconItem(modifier: Modifier, icon: Int, checked: Boolean, onCheckedChanged: () -> Unit) {
    // clickable comes before padding, so the touch area includes the padding.
    Row(
        modifier = modifier
            .clickable { onCheckedChanged() }
            .padding(start = 13.dp, end = 22.dp)
            .padding(vertical = 19.dp)
    ) {
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier
        )
        // The weighted spacer pushes the check mark to the row's right edge.
        Spacer(modifier = Modifier.weight(1f))
        if (checked) {
            Image(
                painter = painterResource(id = R.drawable.ic_choose),
                contentDescription = null
            )
        }
    }
}

@Preview
@Composable
fun VipIconPreview() {
    MyApplicationTheme {
    }
}
