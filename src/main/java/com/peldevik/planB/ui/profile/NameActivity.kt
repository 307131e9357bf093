/*
 * Lets the user edit their nickname. The field is prefilled from the cached UserManager.user. A
 * save click trims and checks the text, then sends it through UserService.modifyUserInfo. Only
 * after a success status is the name written into the cached user and pushed to ImHelper, after
 * which the activity finishes with RESULT_OK. Leaving through the home button is refused while the
 * cached name is blank, and onDestroy shows the same tip.
 */
package com.peldevik.planB.ui.profile

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import cn.com.landezo.im.ImHelper
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserModifyRequest
import com.peldevik.planB.web.http.UserService
import com.peldevik.planB.web.http.httpErrorToDesc
import kotlinx.coroutines.launch
import java.util.regex.Pattern

class NameActivity : AbsBaseActivity(), View.OnClickListener {

    companion object {
        const val TAG = "NameActivity"

        /**
         * Callers match the result by requestCode, and RESULT_OK is set only after a successful
         * save.
         */
        fun start(activity: Activity, requestCode: Int = 2018) {
            val intent = Intent(activity, NameActivity::class.java)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Assigned in onCreate, and every use goes through ?., so a missing view turns those steps
     * into no-ops.
     */
    private var nameEditText: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle("修改昵称")
        nameEditText = findViewById(R.id.et_nick_name)
        nameEditText?.requestFocus()
        nameEditText?.setText(UserManager.user?.userName ?: "")
        // Puts the cursor after the prefilled name; with no cached user the text is empty and the
        // selection is 0.
        nameEditText?.setSelection(nameEditText?.text?.toString()?.length ?: 0)
    }

    /**
     * Only btn_save is handled; any other id falls through with no effect.
     */
    override fun onClick(v: View?) {
        if (v?.id == R.id.btn_save) {
            // Trimming sends "  ab " as "ab", and a name made only of spaces becomes empty and is
            // rejected below.
            val nick: String = nameEditText?.text?.toString()?.trim() ?: ""
            if (TextUtils.isEmpty(nick)) {
                Toast.makeText(this, "请输入用户昵称", Toast.LENGTH_LONG).show()
                return
            }
            // Only CJK characters, letters and digits are allowed
            val pattern = Pattern.compile("[\\u4e00-\\u9fa5a-zA-Z0-9]+")
            val matcher = pattern.matcher(nick)
            // matches() needs the whole string to fit the class, so "ab c" fails on its inner
            // space even though the outer spaces were trimmed.
            val matches = matcher.matches()
            kotlin.run {
                if (!matches) {
                    Toast.makeText(this, "不能包含符号和空格", Toast.LENGTH_LONG).show()
                    // Because run is inline, this return leaves onClick itself, so no dialog or
                    // request is started.
                    return
                }
                val userService = RetrofitManager.createService(RetrofitManager.URL, UserService::class.java)
                // Dismissed in the finally block, so it closes on a success, a server failure and
                // a thrown exception alike.
                val dlg = ProgressDialog.show(this, "", "请求中", true)
                lifecycleScope.launch {
                    try {
                        // With no cached user, the userId is sent as an empty string.
                        val result = userService.modifyUserInfo(UserModifyRequest(userId = UserManager.user?.userId ?: "", userName = nick))
                        if (result.status == HTTP_SUCCESS_CODE) {
                            Toast.makeText(this@NameActivity, "保存成功", Toast.LENGTH_SHORT).show()
                            val user = UserManager.user
                            // The cached object is changed in place and then assigned back to
                            // UserManager.user.
                            user?.userName = nick
                            UserManager.user = user
                            // The last argument is "101" when vipDays is above zero and "0"
                            // otherwise, e.g. vipDays 3 gives "101" and a missing user gives "0".
                            ImHelper.updateSelfInfo(UserManager.user?.imUser?.account  ?: "", UserManager.user?.userName ?: "", UserManager.user?.headImg ?: "", if ((UserManager.user?.vipDays ?: 0) > 0) "101" else "0")
                            setResult(Activity.RESULT_OK)
                            finish()
                        } else {
                            // Shows the server message followed by the status in parentheses, and
                            // the screen stays open for another try.
                            Toast.makeText(this@NameActivity, result.message + " (code ${result.status})", Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(this@NameActivity, httpErrorToDesc(e), Toast.LENGTH_LONG).show()
                    } finally {
                        dlg.dismiss()
                    }
                }
            }

        }
    }

    /**
     * While the cached name is blank, the tip is shown and true is returned, so the default up
     * navigation never runs.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            val user = UserManager.user
            if (user?.userName.isNullOrBlank()) {
                showTips("必须设置昵称")
            } else {
                finish()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Checks the cached user rather than the field, so unsaved edits do not count here.
     */
    override fun onDestroy() {
        val user = UserManager.user
        if (user?.userName.isNullOrBlank()) {
            showTips("必须设置昵称")
        }
        super.onDestroy()
    }

    /**
     * Supplies the layout that must hold et_nick_name for onCreate to find it.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_name
    }
}
