/*
 * Declares the Retrofit endpoints for creating, viewing and managing plans on the server. Every
 * call is an HTTP POST, and the request object is serialized as the body by the converter of the
 * Retrofit instance that builds this interface. Most methods are suspend functions that return the
 * decoded response directly and throw on a non-2xx status. The last four return Call objects,
 * which the caller must execute or enqueue itself. Manager and player paths mirror each other, and
 * most of them share ChangeRecordViewModel.RecordRequest as their body.
 */
package com.peldevik.planB.web.http

import com.peldevik.planB.ui.home.BasePlanItemResponse
import com.peldevik.planB.ui.home.BasePlanModelResponse
import com.peldevik.planB.ui.home.CardNumberResetActivity
import com.peldevik.planB.ui.home.more.CardDetailShowResponse
import com.peldevik.planB.ui.home.more.ChangeRecordViewModel
import com.peldevik.planB.ui.join.JoinFragment
import com.peldevik.planB.ui.main.AbsPlanFragment
import com.peldevik.planB.ui.plan.PlanCreateResponse
import com.peldevik.planB.ui.plan.PlanDetailResponse
import com.peldevik.planB.ui.plan.card.CardCreateRequest
import com.peldevik.planB.ui.plan.picture.PictureTakeActivity
import com.peldevik.planB.ui.plan.time.TimeCreateRequest
import com.peldevik.planB.user.CommonRequest
import com.peldevik.planB.user.PlanCommonRequest
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Each path starts with a slash, so Retrofit resolves it against the host of the base URL and
 * drops any path segments the base URL carries.
 */
interface PlanService {

    @POST("/server/plan-manage/create-time-plan")
    suspend fun doCreateTimePlan(@Body request: TimeCreateRequest): PlanCreateResponse

    @POST("/server/plan-manage/create-card-plan")
    suspend fun doCreateCardPlan(@Body request: CardCreateRequest): PlanCreateResponse

    /**
     * A raw RequestBody skips the converter, so the caller must build the whole upload body,
     * including its content type.
     */
    @POST("/server/plan-manage/upload-plan-img")
    suspend fun uploadPicture(@Body body: RequestBody): PictureTakeActivity.Companion.PictureUploadResponse

    @POST("/server/plan-manage/permanently-plan-check")
    suspend fun checkLtsPlan(@Body request: PlanModelRequest): LtsCheckResponse

    @POST("/server/plan-manage/join-plan")
    suspend fun joinPlan(@Body request: JoinFragment.JoinRequest): BaseResponse

    @POST("/server/plan-manage/manager-homePage")
    suspend fun adminHomePage(@Body request: CommonRequest): BasePlanModelResponse

    /**
     * The -extend endpoints take a UserPlanRequest and return BasePlanItemResponse, while the
     * plain home-page calls take a CommonRequest and return BasePlanModelResponse.
     */
    @POST("/server/plan-manage/manager-homePage-extend")
    suspend fun adminHome(@Body request: UserPlanRequest): BasePlanItemResponse

    @POST("/server/plan-manage/player-homePage")
    suspend fun participatorHomePage(@Body request: CommonRequest): BasePlanModelResponse

    @POST("/server/plan-manage/player-homePage-extend")
    suspend fun participatorHome(@Body request: UserPlanRequest): BasePlanItemResponse


    /**
     * relock posts to plan-lock and lockPlan posts to lock-plan with the same body type, so
     * swapping the two calls would still compile.
     */
    @POST("/server/plan-manage/plan-lock")
    suspend fun relock(@Body request: PlanCommonRequest): BaseResponse

    @POST("/server/plan-manage/lock-plan")
    suspend fun lockPlan(@Body request: PlanCommonRequest): BaseResponse

    @POST("/server/plan-manage/planInfo")
    suspend fun infoPlan(@Body request: PlanCommonRequest): PlanDetailResponse

    @POST("/server/plan-manage/exposure-plan")
    suspend fun exposureRandomPlan(@Body request: UserPlanRequest): BaseResponse

    @POST("/server/plan-manage/manager-delete-plan")
    suspend fun adminDeletePlan(@Body request: ChangeRecordViewModel.RecordRequest): BaseResponse

    @POST("/server/plan-manage/manager-cancel-plan")
    suspend fun adminCancelPlan(@Body request: ChangeRecordViewModel.RecordRequest): BaseResponse

    @POST("/server/plan-manage/manager-restart")
    suspend fun adminRestartPlan(@Body request: ChangeRecordViewModel.RecordRequest): BaseResponse

    @POST("/server/plan-manage/manager-frozen-plan")
    suspend fun adminFreezePlan(@Body request: ChangeRecordViewModel.RecordRequest): BaseResponse

    @POST("/server/plan-manage/manager-change-count-down")
    suspend fun adminChangeCountDownPlan(@Body request: ChangeRecordViewModel.RecordRequest): BaseResponse

    @POST("/server/plan-manage/manager-unlock-plan")
    suspend fun adminUnlockPlan(@Body request: ChangeRecordViewModel.RecordRequest): BaseResponse

    @POST("/server/plan-manage/show-count-down")
    suspend fun adminShowPlan(@Body request: ChangeRecordViewModel.RecordRequest): BaseResponse

    @POST("/server/plan-manage/player-delete-plan")
    suspend fun participatorDeletePlan(@Body request: ChangeRecordViewModel.RecordRequest): BaseResponse

    @POST("/server/plan-manage/player-cancel-plan")
    suspend fun participatorCancelPlan(@Body request: ChangeRecordViewModel.RecordRequest): BaseResponse

    @POST("/server/plan-manage/end-plan-by-prop")
    suspend fun participatorUnlockPlan(@Body request: ChangeRecordViewModel.RecordRequest): BaseResponse

    /**
     * Has no body parameter, so the POST goes out with an empty body.
     */
    @POST("/server/sys-manage/get-sys-tip")
    suspend fun getPlanTips(): JsonResponse

    @POST("/server/plan-manage/plan-temporary-unlock")
    suspend fun unlockTemporary(@Body request: PlanCommonRequest): BaseResponse

    /**
     * The applicant-page and applicanter-page paths differ by two letters, and each uses its own
     * request and response types.
     */
    @POST("/server/plan-manage/plan-applicant-page")
    suspend fun getMyRandomApply(@Body request: MyRandomRequest): MyRandomApplyListResponse

    @POST("/server/plan-manage/plan-applicanter-page")
    suspend fun getRandomApplyFor(@Body request: PlanCodeRequest): RandomApplyForResponse

    /**
     * The deal string of RandomApplyRequest is sent as given, with no checking on the client.
     */
    @POST("/server/plan-manage/plan-creater-deal")
    suspend fun acceptRandomApplyFor(@Body request: RandomApplyRequest): BaseResponse


    @POST("/server/plan-manage/show-plan-card")
    suspend fun showCardPlan(@Body request: PlanCommonRequest): CardDetailShowResponse


    @POST("/server/plan-manage/pump-card")
    suspend fun participatorPickupCard(@Body request: ChangeRecordViewModel.RecordRequest): AbsPlanFragment.CardPickupResponse


    /**
     * A Call can be executed or enqueued only once, so a retry needs clone().
     */
    @POST("/server/plan-manage/show-plan-time")
    fun participatorShowPlanTime(@Body request: ChangeRecordViewModel.RecordRequest): Call<AbsPlanFragment.TimeShowResponse>

    @POST("/server/plan-manage/manager-change-card")
    fun adminChangeCardNumberPlan(@Body request: CardNumberResetActivity.CardChangeRequest): Call<BaseResponse>

    @POST("/server/plan-manage/manager-add-pump-time")
    fun increaseOpportunity(@Body request: AbsPlanFragment.IncreaseOpportunityRequest): Call<BaseResponse>

    /**
     * Returns the change log for a plan as a Call, like the three methods above it, rather than
     * suspending.
     */
    @POST("/server/plan-manage/plan-log-page")
    fun planChangeRecord(@Body request: ChangeRecordViewModel.RecordRequest): Call<ChangeRecordViewModel.RecordResponse>
}
