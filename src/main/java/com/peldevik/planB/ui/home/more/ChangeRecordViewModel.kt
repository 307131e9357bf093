/*
 * Fetches a plan's change records through Retrofit and publishes the result on LiveData. The first
 * access to vm creates it and starts a load, and later loads come from loadRecords. Network
 * failures, HTTP errors and non-success statuses are all turned into a RecordResponse with status
 * -1 and a message, so observers only need to check status. The nested data classes mirror the
 * request and response JSON, with Gson names mapping the server keys.
 */
package com.peldevik.planB.ui.home.more

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.annotations.SerializedName
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RetrofitManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The constructor's planId is used only for the load that the vm getter starts.
 */
class ChangeRecordViewModel(private val planId: String) : ViewModel() {
    // Created lazily; the first access also starts loading the records
    var vm: MutableLiveData<RecordResponse>? = null
        get() {
            if (field == null) {
                field = MutableLiveData()
                loadRecords(planId)
            }
            return field
        }

    fun loadRecords(planId: String) {
        // userId is null when no user is signed in, and countDown is left null.
        val request = RecordRequest(planId, userId = UserManager.user?.userId)
        // A service is created on every call, not cached.
        val service: PlanService = RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)
        val call: Call<RecordResponse> = service.planChangeRecord(request)
        call.enqueue(object : Callback<RecordResponse> {
            override fun onFailure(call: Call<RecordResponse>, t: Throwable) {
                vm?.apply { value = RecordResponse(-1, "请求失败" + t.localizedMessage) }
            }

            override fun onResponse(
                call: Call<RecordResponse>,
                response: Response<RecordResponse>
            ) {
                if (response.isSuccessful) {
                    // A successful HTTP reply is assumed to carry a body.
                    val data = response.body()!!
                    if (data.status == HTTP_SUCCESS_CODE) {
                        vm?.apply { value = data }
                    } else {
                        vm?.apply {
                            // The server's own status is replaced by -1 and kept only inside the
                            // message text; for example, status 500 with message "x" becomes "x
                            // (code 500)".
                            value = RecordResponse(
                                -1,
                                data.message + " (code ${data.status})"
                            )
                        }
                    }
                } else {
                    vm?.apply { value = RecordResponse(-1, "服务器错误 HTTP code ${response.code()}") }
                }
            }

        })
    }

    data class RecordRequest(val planId: String, val countDown: Int? = null, val userId: String? = null)

    /**
     * The JSON keys "code" and "msg" map to status and message.
     */
    data class RecordResponse(
        @SerializedName("code")
        var status: Int,
        @SerializedName("msg")
        var message: String?,
        var data: List<Record>? = null
    )

    data class Record(var type: String, var log: String, val userName: String, var createDate: Long)
}
