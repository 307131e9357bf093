/*
 * Wraps two friend-list network calls: one loads the current user's friends and one removes a
 * friend. Each call creates a LetterService and runs the request asynchronously with enqueue. Both
 * send the logged-in user's id, or an empty string when no user is set. Both report through a
 * callback with the same codes: 0 for success, the server's status for an application error, -1
 * for a non-2xx HTTP reply and -2 for a transport failure.
 */
package com.peldevik.planB.ui.letter.friend

import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.FriendRemoveRequest
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.ImFriend
import com.peldevik.planB.web.http.ImFriendsResponse
import com.peldevik.planB.web.http.LetterRequest
import com.peldevik.planB.web.http.LetterService
import com.peldevik.planB.web.http.RetrofitManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object ImFriendManager {
    /**
     * Callers always get a non-null list: the server's data on success, an empty list if that data
     * is null, and an empty list in every error case.
     */
    fun loadAllFriends(callback: (code: Int, msg: String?, friends: List<ImFriend>) -> Unit) {
        RetrofitManager.createService(RetrofitManager.URL, LetterService::class.java)
            .friends(LetterRequest(UserManager.user?.userId ?: ""))
            .enqueue(object : Callback<ImFriendsResponse> {
                override fun onResponse(call: Call<ImFriendsResponse>, response: Response<ImFriendsResponse>) {
                    // isSuccessful only means HTTP 2xx, so the body's own status is checked next,
                    // because a 2xx reply can still carry an application error.
                    if (response.isSuccessful) {
                        val body = response.body()!!
                        if (body.status == HTTP_SUCCESS_CODE) {
                            callback(0, "", body.data ?: emptyList())
                        } else {
                            callback(body.status, body.message, emptyList())
                        }
                    } else {
                        // For example, a 500 reply gives code -1 with 500 appended to the message.
                        callback(-1, "服务器错误 HTTP code ${response.code()}", emptyList())
                    }
                }

                override fun onFailure(call: Call<ImFriendsResponse>, t: Throwable) {
                    callback(-2, "请求失败" + t.localizedMessage, emptyList())
                }
            })
    }

    /**
     * The callback is optional; when it is null, every outcome of the removal is discarded. The
     * request pairs the current user's id with the friend's userId.
     */
    fun deleteFriend(userId: String, callback: ((code: Int, msg: String?) -> Unit)? = null) {
        RetrofitManager.createService(RetrofitManager.URL, LetterService::class.java)
            .removeFriend(FriendRemoveRequest(UserManager.user?.userId ?: "", userId))
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    if (response.isSuccessful) {
                        val body = response.body()!!
                        if (body.status == HTTP_SUCCESS_CODE) {
                            // On success the message passed is null, whereas loadAllFriends passes
                            // a string.
                            callback?.invoke(0, null)
                        } else {
                            callback?.invoke(body.status, body.message)
                        }
                    } else {
                        callback?.invoke(-1, "服务器错误 HTTP code ${response.code()}")
                    }
                }

                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    callback?.invoke(-2, "请求失败" + t.localizedMessage)
                }
            })
    }
}
