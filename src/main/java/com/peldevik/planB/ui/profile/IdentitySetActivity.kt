/*
 * Lets the user choose one of five roles from a list of icon rows and saves the choice to the
 * server. The activity reads the cached role once and hands it to the Compose tree, where
 * IdentitySetContent keeps the checked role in state. Tapping a row launches changeRole, which
 * drives a loading dialog through shared state and sends the modify request. On success it updates
 * the cached user and sets RESULT_OK, and only then does the content move the check mark to that
 * row. Failures are reported through the Scaffold's snackbar host.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Divider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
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
import kotlinx.coroutines.launch

class IdentitySetActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The role is read once here; later changes reach the UI only through the state held
        // inside IdentitySetContent.
        val role = UserManager.user?.role
        setContent {
            MyApplicationTheme(false, false) {
                IdentitySetActivityContent(role)
            }
        }
    }

    companion object {
        fun start(activity: Activity, requestCode: Int) {
            activity.startActivityForResult(
                Intent(activity, IdentitySetActivity::class.java), requestCode
            )
        }
    }
}

@Composable
fun IdentitySetActivityContent(role: String?) {
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    // The snackbar host state is created here and passed down so that changeRole can show errors
    // in this Scaffold. The back action finishes only when the composition's context is an
    // Activity.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            PlanBar(
                title = "设置身份",
                false,
                onBack = {
                    if (context is Activity) {
                        context.finish()
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
        containerColor = Color(0XFFf9f9f9)
    ) { innerPadding ->
        IdentitySetContent(Modifier, innerPadding, snackbarHostState, role)
    }
}

@Composable
fun IdentitySetContent(
    modifier: Modifier,
    innerPadding: PaddingValues,
    hostState: SnackbarHostState,
    role: String?
) {
    val context = LocalContext.current
    // This is seeded from role on first composition only; after that it changes only when a save
    // succeeds.
    val userRole = remember {
        mutableStateOf(role)
    }
    val loading = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()

    Column(
        modifier = modifier
            .padding(innerPadding)
            .fillMaxWidth()
            .background(Color.White)
    ) {
        // items and roles are aligned by index: row i shows items[i] and sends roles[i]. For
        // example, the third row (index 2) sends "3" and is checked while userRole is "3".
        val items = listOf(
            R.drawable.ic_profile_role_switch,
            R.drawable.ic_profile_role_sub,
            R.drawable.ic_profile_role_dom,
            R.drawable.ic_profile_role_s,
            R.drawable.ic_profile_role_m
        )

        val roles = mapOf(
            0 to "5",
            1 to "4",
            2 to "3",
            3 to "1",
            4 to "2"
        )

        for (i in items.indices) {
            // The click lambda is remembered per row and rebuilt only when one of its keys
            // changes. The explicit Unit at its end gives it the type () -> Unit, since launch
            // itself returns a Job.
            val onCheckedChange = remember(coroutineScope, i, context, hostState) {
                {
                    coroutineScope.launch {
                        // i always comes from items.indices, and roles has a key for each of the
                        // five indices 0 to 4.
                        val targetRole = roles[i]!!
                        val result = changeRole(
                            context = context,
                            hostState = hostState,
                            loading = loading,
                            role = targetRole
                        )
                        if (result) {
                            userRole.value = targetRole
                        }
                    }
                    Unit
                }
            }
            // A role that is not among the map's values, including null, leaves every row
            // unchecked.
            IdentityItem(Modifier, items[i], userRole.value == roles[i], onCheckedChange)
            Divider(color = Color(0XFFf9f9f9))
        }

        if (loading.value) {
            LoadingDialog()
        }
    }
}

/**
 * Returns true only when the server reports HTTP_SUCCESS_CODE. Because showSnackbar suspends until
 * the snackbar is dismissed, a failed call returns false only after its message goes away. With no
 * cached user the request carries an empty userId.
 */
private suspend fun changeRole(
    context: Context,
    hostState: SnackbarHostState,
    loading: MutableState<Boolean>,
    role: String
): Boolean {
    loading.value = true
    try {
        val userService = RetrofitManager.createService(
            RetrofitManager.URL,
            UserService::class.java
        )
        val user = UserManager.user
        val userId = user?.userId ?: ""
        val modifyRequest = UserModifyRequest(
            userId = userId,
            role = role
        )
        val response = userService.modifyUserInfo(modifyRequest)
        // Loading is cleared as soon as a response arrives, before the status is checked, so the
        // dialog is already gone when a failure snackbar appears.
        loading.value = false
        if (response.status == HTTP_SUCCESS_CODE) {
            // apply sets the role on the cached user and returns that same object, which is
            // assigned back; with no cached user, null is assigned back.
            UserManager.user = UserManager.user?.apply {
                this.role = role
            }

            // The screen stays open after a successful save, so RESULT_OK reaches the caller only
            // when the user later leaves.
            if (context is Activity) {
                context.setResult(Activity.RESULT_OK)
            }
            return true
        } else {
            hostState.showSnackbar("请求失败${response.message}")
        }
    } catch (ex: Exception) {
        hostState.showSnackbar("请求失败${ex.localizedMessage}")
    }
    return false
}

@Composable
fun IdentityItem(
    modifier: Modifier,
    icon: Int,
    checked: Boolean,
    onCheckedChanged: () -> Unit
) {
    Row(
        modifier = modifier
            .clickable {
                onCheckedChanged.invoke()
            }
            .padding(start = 16.dp, end = 22.dp)
            .height(52.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(id = icon),
            contentDescription = null,
            modifier = Modifier.height(16.dp),
            contentScale = ContentScale.FillHeight
        )
        // The weighted spacer pushes the check mark to the end of the row.
        Spacer(modifier = Modifier.weight(1f))
        if (checked) {
            Image(
                painter = painterResource(id = R.drawable.ic_choose),
                contentDescription = null
            )
        }
    }
}

@Preview(showBackground = true)
@Composable
fun IdentitySetPreview() {
    // With role "1", the fourth row (index 3) is shown as checked.
    MyApplicationTheme {
        IdentitySetActivityContent("1")
    }
}
