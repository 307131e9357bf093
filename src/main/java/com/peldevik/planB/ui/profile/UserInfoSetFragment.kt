/*
 * Hosts the profile-setup screen in a ComposeView. It builds a birth-year wheel, gets a
 * UserInfoSetViewModel and hands two remembered callbacks to UserInfoSetUi. The birth callback
 * opens BottomSelector and writes the chosen year into the model's birth as epoch milliseconds.
 * The submit callback copies the model's nickname, birth, role and gender onto UserManager.user,
 * then returns RESULT_OK and finishes the host activity.
 */
package com.peldevik.planB.ui.profile

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldevik.planB.ui.common.BottomSelector
import com.peldevik.planB.ui.common.MyApplicationTheme
import com.peldevik.planB.user.UserManager
import jsc.kit.wheel.base.WheelItem
import java.util.Calendar

class UserInfoSetFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // 构造选择器所需的数据源
        val titleItems = arrayOf(WheelItem("选择出生年份"))
        // The newest year offered is 18 years before the current one. With a current year Y, the
        // array holds Y − 1937 entries, running from Y − 18 down to 1920 with the newest first, so
        // index 0 is the most recent year.
        val newestYear = Calendar.getInstance().get(Calendar.YEAR) - 18
        val yearItems = Array(newestYear + 18 - 1937) { WheelItem("${newestYear - it}年") }

        return ComposeView(requireContext()).also {
            // 释放 ComposeView 对应 composition 的策略
            it.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            it.setContent {
                val model: UserInfoSetViewModel = viewModel()
                MyApplicationTheme(false, false) {

                    // 记录 birthSwitchClick 方法，避免重组时重新创建
                    val birthSwitchClick = remember(this, titleItems, yearItems, model) {
                        fun() {
                            // 选择年份后更新 model 的出生时间
                            BottomSelector.show(parentFragmentManager, titleItems, yearItems, object : BottomSelector.OnItemsSelectedListener {
                                // index1 belongs to the single title column and is ignored, while
                                // index2 indexes yearItems directly. The year is parsed from the
                                // first four characters of the label, so every label must begin
                                // with a four-digit year.
                                override fun onItemsSelected(index1: Int, index2: Int) {
                                    // Birth becomes midnight on 1 January of the chosen year in
                                    // the device's default time zone, so month and day are never
                                    // captured.
                                    Calendar.getInstance().apply {
                                        set(Calendar.YEAR, yearItems[index2].showText.substring(0, 4).toInt())
                                        set(Calendar.MONTH, 0)
                                        set(Calendar.DAY_OF_MONTH, 1)
                                        set(Calendar.HOUR_OF_DAY, 0)
                                        set(Calendar.MINUTE, 0)
                                        set(Calendar.SECOND, 0)
                                        set(Calendar.MILLISECOND, 0)
                                    }.also { t ->
                                        model.birth = t.timeInMillis
                                    }
                                }
                            })
                        }
                    }

                    // 记录 submitClick 方法，避免重组时重新创建
                    val submitClick = remember(model, this) {
                        fun() {
                            // 保存用户信息
                            UserManager.user?.also { t ->
                                t.userName = model.nickname
                                t.birth = model.birth
                                t.role = model.role
                                t.gender = model.gender
                            }.also { t ->
                                UserManager.user = t
                            }
                            // 设置返回值 + 结束当前Activity
                            requireActivity().apply {
                                // The result is set before finish so that the launching activity
                                // receives RESULT_OK.
                                setResult(Activity.RESULT_OK)
                                finish()
                            }
                        }
                    }

                    // 调用主页面
                    UserInfoSetUi(birthSwitchClick, submitClick)
                }
            }
        }
    }
}
