/*
 * Retrofit interface declaring POST endpoints for letters, friends and reports, each sending its
 * argument as the JSON body. Methods returning Call do nothing until the caller runs execute or
 * enqueue. Suspend methods must be called from a coroutine; they return the parsed body directly
 * and throw on failure instead of handing back a Call.
 */
package com.peldevik.planB.web.http

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface LetterService {

    /**
     * Each path starts with a slash, so Retrofit resolves it against the base URL's host root and
     * drops any path in the base URL.
     */
    @POST("/server/letter-manage/user-reply-limit")
    fun replayLeft(@Body body: LetterRequest): Call<LetterReplayLeftResponse>

    @POST("/server/letter-manage/send-letter")
    fun send(@Body body: LetterRequest): Call<BaseResponse>

    @POST("/server/letter-manage/draw-letter-queue")
    suspend fun receive(@Body body: LetterRequest): LetterReceiveResponse


    @POST("/server/letter-manage/letter-info")
    suspend fun detail(@Body detailRequest: LetterDetailRequest): LetterDetailResponse


    @POST("/server/letter-manage/deal-letter")
    suspend fun deal(@Body dealRequest: LetterDealRequest): LetterDealResponse

    @POST("/server/friend-manage/add-friend")
    fun addFriend(@Body friendAddRequest: FriendAddRequest): Call<BaseResponse>

    /**
     * Both friend-list calls reuse LetterRequest, so only userId and msg can be sent.
     */
    @POST("/server/friend-manage/friend-page")
    fun friends(@Body lettr: LetterRequest): Call<ImFriendsResponse>

    @POST("/server/friend-manage/star-friend-page")
    suspend fun queryStarFriends(@Body lettr: LetterRequest): ImFriendsResponse

    @POST("/server/report-manage/head-img-report")
    fun informFriend(@Body friendInformRequest: FriendInformRequest): Call<BaseResponse>

    @POST("/server/friend-manage/move-friend")
    fun removeFriend(@Body friendRemoveRequest: FriendRemoveRequest): Call<BaseResponse>

}
