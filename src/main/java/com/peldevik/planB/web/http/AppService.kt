/*
 * Retrofit endpoints for update checks, the online version, the notice page and file downloads.
 * update and updateInTest carry absolute URLs, so they bypass the Retrofit base URL, while the
 * paths that start with a slash resolve against the base URL's host.
 */
package com.peldevik.planB.web.http

import com.peldevik.planB.update.UpdateResponse
import com.peldevik.planB.user.CommonRequest
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

interface AppService {

    @POST("http://server.backend.example:8090/server/sys-manage/lastet-apk-info")
    suspend fun update(): UpdateResponse

    @POST("http://server.backend.example:8091/server/sys-manage/lastet-apk-info")
    suspend fun updateInTest(): UpdateResponse

    @POST("/server/sys-manage/online-version")
    fun version(@Body request: UpdateRequest): Call<UpdateResponse>

    @POST("/server/sys-manage/user-notice-page")
    suspend fun queryNotice(@Body request: CommonRequest): NoticeResponse

    @GET
    @Streaming
    fun download(@Url url: String): Call<ResponseBody>
}
