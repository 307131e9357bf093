/*
 * Declares the account endpoints as Retrofit POST calls, each sending its request object as a JSON
 * body through the Gson converter. Methods that return Call must be executed or enqueued by the
 * caller. The suspend methods return the converted body directly and throw when the call fails or
 * the status is not 2xx. Several paths are declared twice, once in each style, so both forms reach
 * the same endpoint.
 */
package com.peldevik.planB.web.http

import com.peldevik.planB.ui.SplashActivity
import com.peldevik.planB.ui.profile.award.InviteAwardViewModel
import com.peldevik.planB.ui.settings.GiftCodeActivity
import com.peldevik.planB.ui.settings.SettingsActivity
import com.peldevik.planB.user.CommonRequest
import com.peldevik.planB.user.PlanCommonRequest
import com.peldevik.planB.user.User
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface UserService {

    //注册
    @POST("/server/user-manage/register")
    suspend fun doRegister(@Body request: LoginRequest): CommonResponse<LoginResponse>

    //登录接口
    @POST("/server/user-manage/login")
    suspend fun doLogin(@Body request: LoginRequest): CommonResponse<LoginResponse>

    //注销接口
    @POST("/server/user-manage/logout")
    fun logout(@Body request: SettingsActivity.LogoutRequest): Call<BaseResponse>

    //用户信息
    @POST("/server/user-manage/user-info")
    fun info(@Body user: UserIdRequest): Call<SplashActivity.UserInfoResponse>

    /**
     * Same endpoint as info, returning the parsed body directly from a coroutine.
     */
    @POST("/server/user-manage/user-info")
    suspend fun doInfo(@Body user: UserIdRequest): SplashActivity.UserInfoResponse

    //更改用户信息
    @POST("/server/user-manage/user-modify")
    suspend fun modifyUserInfo(@Body user: UserModifyRequest): BaseResponse

    //更改密码
    @POST("/server/user-manage/change-password")
    suspend fun changePassword(@Body user: PasswordChangeRequest):CommonResponse<Any>

    //注销账号
    @POST("/server/user-manage/cancellation")
    fun delete(@Body request: User): Call<BaseResponse>

    //验证码
    @POST("/server/sms-server/sendSms")
    fun verification(@Body user: VerificationRequest): Call<BaseResponse>

    /**
     * Same SMS endpoint as verification, in suspend form with an untyped data payload.
     */
    @POST("/server/sms-server/sendSms")
    suspend fun queryVerification(@Body user: VerificationRequest):CommonResponse<Any>

    /**
     * Takes a prebuilt RequestBody, so the Gson converter is bypassed and the caller sets the
     * content type.
     */
    @POST("/server/user-manage/user-upload-head-img")
    //头像上传
    fun uploadAvatar(@Body body: RequestBody): Call<AvatarUploadResponse>

    //回传最后登录时间
    @POST("/server/user-manage/user-last-login-date")
    fun updateLoginTime(@Body request: PlanCommonRequest): Call<BaseResponse>


    //活动兑换
    @POST("/server/activity-manage/exchange-gift-code")
    fun pickGiftCode(@Body request: GiftCodeActivity.GiftCodePickRequest):Call<BaseResponse>

    //查询邀请明细
    @POST("/server/user-manage/user-invite-reward-page")
    fun invite(@Body request: CommonRequest):Call<InviteAwardViewModel.InviteAwardResponse>

    /**
     * Same endpoint as invite, in suspend form.
     */
    @POST("/server/user-manage/user-invite-reward-page")
    suspend fun queryInvitationInfo(@Body request: CommonRequest):InviteAwardViewModel.InviteAwardResponse

    //领取奖励
    @POST("/server/user-manage/user-get-invite-reward")
    fun pickAward(@Body request: InviteAwardViewModel.PickAwardRequest):Call<BaseResponse>

    /**
     * Same endpoint as pickAward, in suspend form.
     */
    @POST("/server/user-manage/user-get-invite-reward")
    suspend fun pickInvitationAward(@Body request: InviteAwardViewModel.PickAwardRequest):BaseResponse
}
