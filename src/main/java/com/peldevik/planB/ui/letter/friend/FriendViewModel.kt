/*
 * Fetches one user's info over Retrofit and publishes it in friendInfo. A User means success, and
 * null means the request failed, the HTTP status was not successful, or the body's status differed
 * from HTTP_SUCCESS_CODE.
 */
package com.peldevik.planB.ui.letter.friend

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.peldevik.planB.ui.SplashActivity
import com.peldevik.planB.user.User
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserIdRequest
import com.peldevik.planB.web.http.UserService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FriendViewModel : ViewModel() {

    /**
     * Writes go through value rather than postValue, which LiveData allows only on the main
     * thread.
     */
    var friendInfo = MutableLiveData<User>()
    fun loadFriend(friendId: String) {
        // Each call builds a service and enqueues a new request; when calls overlap, whichever
        // response arrives last sets the final value.
        RetrofitManager.createService(RetrofitManager.URL, UserService::class.java)
            .info(UserIdRequest(friendId)).enqueue(object :
            Callback<SplashActivity.UserInfoResponse> {
            override fun onFailure(call: Call<SplashActivity.UserInfoResponse>, t: Throwable) {
                friendInfo.value = null
            }

            override fun onResponse(
                call: Call<SplashActivity.UserInfoResponse>,
                response: Response<SplashActivity.UserInfoResponse>
            ) {
                if (response.isSuccessful) {
                    val infoResponse = response.body() as SplashActivity.UserInfoResponse
                    if (infoResponse.status == HTTP_SUCCESS_CODE) {
                        friendInfo.value = infoResponse.data
                    } else {
                        friendInfo.value = null
                    }
                } else {
                    friendInfo.value = null
                }
            }
        })
    }
}
