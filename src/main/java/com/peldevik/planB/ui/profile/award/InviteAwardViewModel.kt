/*
 * Holds the invite-reward data for the activity: a lazily created LiveData whose first read starts
 * a request, and invite, which fetches the counts and publishes either the response body or a
 * locally built error response. It also defines the claim request and the response shape the
 * activity reads.
 */
package com.peldevik.planB.ui.profile.award

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.peldevik.planB.user.CommonRequest
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InviteAwardViewModel : ViewModel() {
    // Created lazily; the first access also triggers the initial request
    var vm: MutableLiveData<InviteAwardResponse>? = null
        get() {
            if (field == null) {
                field = MutableLiveData()
                // With no logged-in user, no request is made and the LiveData stays empty.
                UserManager.user?.userId?.let { invite(it) }
            }
            return field
        }

    data class PickAwardRequest(
        val userId: String,
        val rewardType: String
    )

    class InviteAwardResponse(status: Int, message: String) : BaseResponse(status, message) {

        var data: Data? = null

        data class Data(
            val userId: String,
            var inviteNum: Int,
            var reward1: Int,
            var reward2: Int,
            var reward3: Int,
            var reward4: Int,
            var reward5: Int,
            var reward6: Int
        )
    }

    fun invite(userId: String) {
        RetrofitManager
            .createService(RetrofitManager.URL, UserService::class.java)
            .invite(CommonRequest(userId))
            .enqueue(object : Callback<InviteAwardResponse> {
                override fun onResponse(call: Call<InviteAwardResponse>, response: Response<InviteAwardResponse>) {
                    if (response.isSuccessful) {
                        // Retrofit delivers these callbacks on the Android main thread, so value
                        // is set directly rather than posted.
                        vm?.value = response.body()
                    } else {
                        // Locally built error responses carry status -1 and leave data null.
                        vm?.value = InviteAwardResponse(status = -1, message = "服务器错误 HTTP code ${response.code()}")
                    }
                }

                override fun onFailure(call: Call<InviteAwardResponse>, t: Throwable) {
                    vm?.value = InviteAwardResponse(status = -1, message = "请求失败${t.localizedMessage}")
                }
            })
    }
}
