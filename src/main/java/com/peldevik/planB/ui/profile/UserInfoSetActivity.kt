/*
 * Collects a nickname, birth year, role icon and gender icon in one Compose form backed by
 * UserInfoSetViewModel. The activity only hosts UserInfoSetFragment and ignores back presses.
 * UserInfoSetContent reads and writes the view model's fields directly and calls modifyUserInfo on
 * confirm. It turns each change of success to true into one onSetSuccess call through a
 * lifecycle-aware flow. Inline error text, a one-shot snackbar error and a loading dialog are all
 * driven by view model fields. Age picking is left to onAgeSelected, and this code only displays
 * the resulting birth time.
 */
package com.peldevik.planB.ui.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldevik.planB.R
import com.peldevik.planB.ui.common.LoadingDialog
import com.peldevik.planB.ui.common.MyApplicationTheme
import com.peldevik.planB.ui.common.PlanTextInput
import java.util.Calendar
import kotlinx.coroutines.flow.filter

class UserInfoSetActivity : AppCompatActivity() {

    companion object {
        const val TAG = "NameActivity"

        /**
         * Opened for a result, and callers match it by requestCode.
         */
        fun start(activity: Activity, requestCode: Int = 2018) {
            val intent = Intent(activity, UserInfoSetActivity::class.java)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment the system restored, with its ViewModel, stays on screen.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().replace(android.R.id.content, UserInfoSetFragment()).commit()
    }

    override fun onBackPressed() {
        // Back press is ignored on this screen
    }
}

@Composable
fun UserInfoSetUi(onAgeSelected: () -> Unit, onSetSuccess: () -> Unit) {
    // Remembered so the same host survives recomposition and receives the errors shown by
    // UserInfoSetContent.
    val hostState = remember { SnackbarHostState() }
    // topBar is empty, so this screen draws no back control of its own.
    Scaffold(
        Modifier.fillMaxSize(),
        topBar = {},
        snackbarHost = { SnackbarHost(hostState = hostState) },
        containerColor = Color(0xFFF9F9F9)
    ) { innerPadding ->
        UserInfoSetContent(innerPadding, hostState, onAgeSelected, onSetSuccess)
    }
}

/**
 * viewModel() defaults to the instance owned by the nearest ViewModelStoreOwner, so it survives
 * configuration changes with that owner.
 */
@Composable
fun UserInfoSetContent(
    innerPadding: PaddingValues,
    hostState: SnackbarHostState,
    onAgeSelected: () -> Unit,
    onSetSuccess: () -> Unit,
    viewModel: UserInfoSetViewModel = viewModel()
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Lets the long-running effect call the newest onSetSuccess without restarting when the caller
    // passes a new lambda.
    val currentOnSetSuccess by rememberUpdatedState(onSetSuccess)
    // Keyed on viewModel and lifecycle, so collection restarts only if one of them changes.
    LaunchedEffect(viewModel, lifecycle) {
        // snapshotFlow emits only when the value read changes, filter keeps true, and
        // flowWithLifecycle collects only while at least STARTED. So false then true gives one
        // callback, and a repeated true gives none.
        snapshotFlow { viewModel.success }
            .filter { it }
            .flowWithLifecycle(lifecycle)
            .collect { currentOnSetSuccess() }
    }
    Column(Modifier
        .padding(innerPadding)
        .fillMaxSize()) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Image(painterResource(R.drawable.ic_logo), contentDescription = null)
        }
        // A null nickname is shown as empty, and each edit is written straight into
        // viewModel.nickname.
        PlanTextInput(
            Modifier
                .padding(horizontal = 45.dp)
                .fillMaxWidth(),
            viewModel.nickname ?: "",
            "设置昵称",
            false
        ) {
            viewModel.nickname = it
        }
        // The whole column, including the divider, is the tap target for choosing the age.
        Column(
            Modifier
                .padding(horizontal = 45.dp)
                .padding(top = 20.dp)
                .fillMaxWidth()
                .clickable { onAgeSelected() },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // birth is epoch milliseconds, and only its year in the default time zone is shown,
            // e.g. a mid-1995 timestamp shows 1995 with the year suffix.
            val ageBirth = viewModel.birth
            val ageText = if (ageBirth == null) {
                "设置年龄"
            } else {
                val birthCalender = Calendar.getInstance()
                birthCalender.timeInMillis = ageBirth
                "${birthCalender.get(Calendar.YEAR)}年"
            }
            // Placeholder text is a lighter grey than a chosen year.
            Text(
                ageText,
                Modifier.padding(top = 7.dp, bottom = 14.dp),
                Color(if (ageBirth == null) 0xFF999999 else 0xFF666666),
                fontSize = 16.sp,
                maxLines = 1
            )
            Divider(
                Modifier
                    .height(1.dp)
                    .fillMaxWidth(),
                color = Color(0xFF979797)
            )
        }
        Text("选择身份图标", Modifier.padding(start = 38.dp, top = 21.dp), Color.Black, fontSize = 16.sp)
        Row(
            Modifier
                .padding(top = 15.dp)
                .padding(horizontal = 38.dp)
                .fillMaxWidth(),
            Arrangement.SpaceBetween,
            Alignment.Top
        ) {
            // Roles are "1" to "5" in display order; each circle compares against its own string,
            // so at most one is ringed.
            RoleCircleSelector(viewModel.role == "1", R.drawable.ic_info_role_s) {
                viewModel.role = "1"
            }
            RoleCircleSelector(viewModel.role == "2", R.drawable.ic_info_role_m) {
                viewModel.role = "2"
            }
            RoleCircleSelector(viewModel.role == "3", R.drawable.ic_info_role_dom) {
                viewModel.role = "3"
            }
            RoleCircleSelector(viewModel.role == "4", R.drawable.ic_info_role_sub) {
                viewModel.role = "4"
            }
            RoleCircleSelector(viewModel.role == "5", R.drawable.ic_info_role_switch) {
                viewModel.role = "5"
            }
        }
        Text(
            "选择性别图标",
            Modifier.padding(start = 38.dp, top = 15.dp),
            Color.Black,
            fontSize = 16.sp
        )
        Row(
            Modifier
                .padding(top = 15.dp)
                .padding(horizontal = 38.dp)
                .fillMaxWidth(),
            Arrangement.SpaceBetween,
            Alignment.Top
        ) {
            // Gender uses the same pattern with "1" to "4" and is stored separately from role.
            RoleCircleSelector(viewModel.gender == "1", R.drawable.ic_profile_gender_male) {
                viewModel.gender = "1"
            }
            RoleCircleSelector(viewModel.gender == "2", R.drawable.ic_profile_gender_female) {
                viewModel.gender = "2"
            }
            RoleCircleSelector(viewModel.gender == "3", R.drawable.ic_profile_gender_to_male) {
                viewModel.gender = "3"
            }
            RoleCircleSelector(viewModel.gender == "4", R.drawable.ic_profile_gender_to_female) {
                viewModel.gender = "4"
            }
        }
        // The weighted spacer pushes the error text and the button to the bottom of the column.
        Spacer(Modifier.weight(1f))
        // Stays on screen as red text for as long as errorTips is non-null.
        viewModel.errorTips?.let {
            Text(
                it, Modifier.fillMaxWidth(), Color(0xFFEC4141), fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        }
        Button(
            { viewModel.modifyUserInfo() },
            Modifier
                .fillMaxWidth()
                .padding(top = 9.dp, bottom = 48.dp)
                .padding(horizontal = 45.dp)
                .height(50.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFBDEEFF),
                contentColor = Color.White
            ),
        ) {
            Text(text = "确认信息")
        }
        viewModel.error?.let {
            // Keyed on the message, so recomposition does not show it again. errorMessageHide runs
            // only after the snackbar closes and is skipped if the effect is cancelled first.
            LaunchedEffect(it) {
                hostState.showSnackbar(it)
                viewModel.errorMessageHide()
            }
        }
        if (viewModel.loading) LoadingDialog()
    }
}

@Composable
fun RoleCircleSelector(selected: Boolean, @DrawableRes iconRes: Int, onClick: () -> Unit) {
    Box(
        Modifier
            .size(55.dp)
            .clip(CircleShape)
            .background(Color(0xFFEBEBEB))
            .border(1.dp, Color(if (selected) 0xFF666666 else 0x00FFFFFF), CircleShape)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Image(painterResource(iconRes), contentDescription = null)
    }
}

@Preview
@Composable
fun UserInfoSetPreview() {
    MyApplicationTheme {
        UserInfoSetUi({}, {})
    }
}
