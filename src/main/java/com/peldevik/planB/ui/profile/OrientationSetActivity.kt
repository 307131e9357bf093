/*
 * Lets the user pick one of five orientation values. The activity reads the cached sexOrientation
 * once and passes it to OrientationSetActivityContent, which wraps OrientationSetContent in a
 * Scaffold with a back bar and a snackbar host. A row tap launches changeOrientation, which shows
 * a loading dialog and sends the value to the server. On success it updates the cached user and
 * sets RESULT_OK; on failure it reports in the snackbar. The highlighted row moves only when the
 * call returns true.
 */
package com.peldevik.planB.ui.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.ui.common.MyApplicationTheme
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import com.peldevik.planB.R
import com.peldevik.planB.ui.common.LoadingDialog
import com.peldevik.planB.ui.common.PlanBar
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserModifyRequest
import com.peldevik.planB.web.http.UserService
import kotlinx.coroutines.launch

class OrientationSetActivity : ComponentActivity() {

    companion object {
        /**
         * The screen stays open after a change, so RESULT_OK reaches the caller when the user
         * later leaves through the back bar.
         */
        fun start(activity: Activity, requestCode: Int) {
            val intent = Intent(activity, OrientationSetActivity::class.java)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once here; later highlights come from the remembered state in
        // OrientationSetContent, not from UserManager.
        val orientation = UserManager.user?.sexOrientation
        setContent {
            MyApplicationTheme(false, false) {
                OrientationSetActivityContent(orientation)
            }
        }
    }
}

@Composable
fun OrientationSetActivityContent(
    orientation: String?
) {
    val context = LocalContext.current
    val hostState = remember { SnackbarHostState() }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            PlanBar("设置取向", false, onBack = {
                if (context is Activity) {
                    // Only finishes when the composition's context is an Activity; otherwise the
                    // back tap does nothing.
                    context.finish()
                }
            })
        },
        snackbarHost = { SnackbarHost(hostState) },
        containerColor = Color(0xFFF9F9F9)

    ) {
        // it is the Scaffold's inner padding, so the list sits below the top bar.
        OrientationSetContent(Modifier, it, hostState, orientation)
    }
}


@Composable
fun OrientationSetContent(
    modifier: Modifier,
    innerPadding: PaddingValues,
    hostState: SnackbarHostState,
    orientation: String?,
) {
    val context = LocalContext.current
    // Seeded from the argument on first composition only; a later, different argument would not
    // reset it.
    var userOrientation = remember {
        mutableStateOf(orientation)
    }
    // Written by changeOrientation; while it is true, the LoadingDialog at the end is shown.
    val loading = remember {
        mutableStateOf(false)
    }
    val coroutineScope = rememberCoroutineScope()

    Column(
        modifier = modifier
            .padding(innerPadding)
            .fillMaxWidth()
            .background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Icon order matches listIndexMap: row i shows icon i and stands for value
        // listIndexMap[i], e.g. index 2 is "3".
        val listIndexIconMap = listOf(
            R.drawable.ic_profile_orientation_hide,
            R.drawable.ic_profile_orientation_opposite,
            R.drawable.ic_profile_orientation_m,
            R.drawable.ic_profile_orientation_f,
            R.drawable.ic_profile_orientation_b
        )
        // Values are the strings "1" to "5", compared with sexOrientation, so a null or unknown
        // value highlights no row.
        val listIndexMap = mapOf(
            0 to "1",
            1 to "2",
            2 to "3",
            3 to "4",
            4 to "5"
        )
        for (i in listIndexIconMap.indices) {
            val icon = listIndexIconMap[i]
            val isCurrent = userOrientation.value == listIndexMap.get(i)
            IdentityItem(
                Modifier,
                icon,
                isCurrent
            ) {
                coroutineScope.launch {
                    // listIndexMap has a key for every index of the icon list, so the lookup is
                    // never null.
                    val changeTo = changeOrientation(context, hostState, loading, listIndexMap[i]!!)
                    // On failure the previously marked row stays highlighted.
                    if (changeTo) {
                        userOrientation.value = listIndexMap[i]!!
                    }
                }
            }
            Divider(
                color = Color(0xFFF9F9F9)
            )
        }
    }

    if (loading.value) {
        LoadingDialog()
    }
}


/**
 * Returns true only for a success status. Loading is cleared on every path before the snackbar,
 * because showSnackbar suspends until the snackbar goes away.
 */
private suspend fun changeOrientation(
    context: Context,
    state: SnackbarHostState,
    loading: MutableState<Boolean>,
    orientation: String
): Boolean {
    loading.value = true
    try {
        val retrofit = RetrofitManager.createService(RetrofitManager.URL, UserService::class.java)
        // Falls back to an empty userId when no user is cached.
        val userId = UserManager.user?.userId ?: ""
        val response =
            retrofit.modifyUserInfo(
                UserModifyRequest(
                    userId = userId,
                    sexOrientation = orientation
                )
            )
        loading.value = false
        if (response.status == HTTP_SUCCESS_CODE) {
            val user = UserManager.user
            user?.sexOrientation = orientation
            UserManager.user = user

            if (context is Activity) {
                // Only records the result; the activity is not finished here.
                context.setResult(Activity.RESULT_OK)
            }
            return true
        } else {
            state.showSnackbar("请求失败${response.message}")
        }

    } catch (e: Exception) {
        loading.value = false
        // A null exception message is appended as the text "null".
        state.showSnackbar("请求失败${e.localizedMessage}")
    }
    return false
}


/**
 * Renders only the theme with empty content.
 */
@Preview(showBackground = true)
@Composable
fun OrientationPreview() {
    MyApplicationTheme {

    }
}
