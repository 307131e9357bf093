/*
 * Holds the profile-setup form as Compose state and submits it to the server. The four form fields
 * start from UserManager.user when the model is created and are then written by the UI.
 * modifyUserInfo checks them in order and stops at the first failure, putting a message in
 * errorTips. Otherwise it posts a UserModifyRequest in viewModelScope, where loading brackets the
 * request and success is raised only on HTTP_SUCCESS_CODE.
 */
package com.peldevik.planB.ui.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserModifyRequest
import com.peldevik.planB.web.http.UserService
import com.peldevik.planB.web.http.httpErrorToDesc
import java.util.regex.Pattern
import kotlinx.coroutines.launch

class UserInfoSetViewModel : ViewModel() {
    /**
     * These are snapshot state, so composables that read them recompose when they change.
     */
    var loading by mutableStateOf(false)
    var success by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var errorTips by mutableStateOf<String?>(null)

    /**
     * These are read once at construction, so later changes to UserManager.user are not reflected.
     * With no user, each field starts as null.
     */
    var nickname by mutableStateOf(UserManager.user?.userName)
    var birth by mutableStateOf(UserManager.user?.birth)
    var role by mutableStateOf(UserManager.user?.role)
    var gender by mutableStateOf(UserManager.user?.gender)

    fun modifyUserInfo() {
        if (nickname.isNullOrBlank()) {
            errorTips = "必须先设置昵称"
            return
        }
        // Matches the whole string against CJK ideographs U+4E00–U+9FA5, ASCII letters and digits.
        // For example "abc123" passes, while "ab 12" fails on the space.
        val regex = "[\\u4e00-\\u9fa5a-zA-Z0-9]+"
        val pattern = Pattern.compile(regex)
        // The !! cannot throw here because the blank check above has already returned on null.
        val matcher = pattern.matcher(nickname!!)
        if (!matcher.matches()) {
            errorTips = "昵称不能包含符号和空格"
            return
        }
        if (birth == null) {
            errorTips = "必须先设置年龄"
            return
        }
        if (role == null) {
            errorTips = "必须先设置身份"
            return
        }
        if (gender == null) {
            errorTips = "必须先设置性别"
            return
        }

        viewModelScope.launch {
            loading = true
            // 请求修改数据
            val userService = RetrofitManager.createService(RetrofitManager.URL, UserService::class.java)
            try {
                // With no current user, the id falls back to an empty string. role is passed by
                // name and the other values by position.
                val request = UserModifyRequest(UserManager.user?.userId ?: "", nickname, gender, birth, role = role)
                val ret = userService.modifyUserInfo(request)
                if (ret.status == HTTP_SUCCESS_CODE) {
                    success = true
                } else {
                    // A non-success status that has no message falls back to a generic
                    // unknown-error text.
                    errorTips = ret.message ?: "未知错误"
                }
            } catch (e: Exception) {
                // Exceptions raised by building or sending the request are turned into text here.
                // createService sits outside the try.
                errorTips = httpErrorToDesc(e)
            } finally {
                // Runs after success, an error status or an exception alike, so loading never
                // stays true once the request ends.
                loading = false
            }
        }
    }

    /**
     * Clears only error and leaves errorTips as it is.
     */
    fun errorMessageHide() {
        error = null
    }
}
