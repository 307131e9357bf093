/*
 * Hosts the screen for creating a plan, with its wording and top-bar action chosen by the
 * "create_type" intent extra. The companion start helper puts that extra, and onCreate reads it
 * once and maps it to a title and tip text. It then renders a Compose top bar into the cv_bar
 * view. A remembered flag links the bar's tips callback to the tips dialog.
 */
package com.peldevik.planB.ui.creation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import com.peldevik.planB.FragmentContentActivity
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.ui.common.MyApplicationTheme
import com.peldevik.planB.ui.common.PlanBar
import com.peldevik.planB.ui.common.PlanTips
import com.peldevik.planB.ui.join.ScanJoinFragment

/**
 * The layout returned by getLayoutId must contain a ComposeView with id cv_bar, since onCreate
 * looks it up by that id.
 */
class CreationActivity : AbsBaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_creation
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null intent or a missing extra gives null here, which the else branches below treat as
        // the third kind.
        val createType = intent?.getStringExtra("create_type")
        // The Triple is destructured into title, tip title and tip content, so its order must
        // match. Any value other than "remote" or "random" selects the last set.
        val (title, tipTitle, tipContent) = when (createType) {
            "remote" -> Triple("远程锁", "远程锁玩法介绍", "远程锁玩法可以使用蓝牙锁或密码锁。选择计划类型并完成设置后点击“邀请”按钮，将生成的二维码发送给使用者/管理者，之后对方在自己的“远程锁”界面点击右上角“加入计划”，即可加入计划")
            "random" -> Triple("漂流锁", "漂流锁玩法介绍", "漂流锁玩法只能使用蓝牙锁。将创建好的计划发布到社区中，刷到本计划的其他用户可以申请加入，创建人同意后即可加入计划")
            else -> Triple("自锁", "自锁玩法介绍", "自锁玩法可以使用蓝牙锁或密码锁。计划中没有管理者，满足计划设置中提前设置好的开锁条件即可结束计划并开锁")
        }

        findViewById<ComposeView>(R.id.cv_bar).setContent {
            MyApplicationTheme(false, false) {
                // remember keeps the flag across recompositions, starting false so the tips stay
                // hidden until the bar's tips callback sets it.
                val showPlanTips = remember { mutableStateOf(false) }
                Scaffold(
                    modifier = Modifier,
                    topBar = {
                        val action = if (createType == "remote") {
                            "加入计划"
                        } else if (createType == "random") {
                            "我申请的"
                        } else {
                            // Only "remote" and "random" get an action label and a matching
                            // handler in actionClick below.
                            null
                        }
                        PlanBar(
                            title = title, tips = { showPlanTips.value = true },
                            showBack = true,
                            onBack = {
                                finish()
                            }, action = action, actionClick = {
                                if (createType == "remote") {
                                    // Opens a generic fragment host by passing ScanJoinFragment's
                                    // class name as a string.
                                    FragmentContentActivity.start(
                                        this,
                                        "加入锁",
                                        ScanJoinFragment::class.java.name
                                    )
                                } else if (createType == "random") {
                                    MyApplyRandomPlanActivity.start(this)
                                }
                            })
                    }, containerColor = Color(0xFFFAFAF9)
                ) { innerPadding ->
                }
                if (showPlanTips.value) {
                    // The trailing lambda clears the flag, so the next recomposition drops the
                    // tips.
                    PlanTips(title = tipTitle, content = tipContent) {
                        showPlanTips.value = false
                    }
                }
            }
        }
    }

    companion object {
        /**
         * createTye is stored under the same "create_type" key that onCreate reads.
         */
        fun start(activity: Activity, createTye: String) {
            activity.startActivity(
                Intent(
                    activity,
                    CreationActivity::class.java
                ).apply {
                    putExtra("create_type", createTye)
                }
            )
        }
    }
}
