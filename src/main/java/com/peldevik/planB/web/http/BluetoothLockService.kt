/*
 * Retrofit interface for adding, removing, listing and renaming locks, obtaining a lock token, and
 * force-ending a plan. Only lockList is a suspend function; it returns the parsed body directly
 * and throws when the call fails. The other methods return a Call that the caller must execute or
 * enqueue, and most of them reply with a plain BaseResponse. Every path is relative, so it
 * resolves against the configured base URL.
 */
package com.peldevik.planB.web.http

import com.peldevik.planB.ui.profile.bluetooth.lock.BleLockAddRequest
import com.peldevik.planB.ui.profile.bluetooth.lock.BleLockDeleteRequest
import com.peldevik.planB.ui.profile.bluetooth.lock.BleLockListResponse
import com.peldevik.planB.ui.profile.bluetooth.lock.BleNameChangeRequest
import com.peldevik.planB.ui.profile.bluetooth.lock.BleTokenObtainRequest
import com.peldevik.planB.ui.profile.bluetooth.lock.BleTokenObtainResponse
import com.peldevik.planB.user.BluetoothListRequest
import com.peldevik.planB.user.PlanCommonRequest
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface BluetoothLockService {

    @POST("/server/blt-manage/user-add-blt")
    fun addLock(@Body body: BleLockAddRequest): Call<BaseResponse>

    @POST("/server/blt-manage/user-move-blt")
    fun deleteLock(@Body body: BleLockDeleteRequest): Call<BaseResponse>

    @POST("/server/blt-manage/user-blts")
    suspend fun lockList(@Body body: BluetoothListRequest): BleLockListResponse

    @POST("/server/blt-manage/user-blt-token")
    fun obtainToken(@Body body: BleTokenObtainRequest): Call<BleTokenObtainResponse>

    @POST("/server/blt-manage/change-blt-name")
    fun changeBleLockName(@Body body: BleNameChangeRequest): Call<BaseResponse>

    /**
     * Unlike the other calls, this one posts to the plan-manage path rather than blt-manage.
     */
    @POST("/server/plan-manage/player-force-end-plan")
    fun forceUnlock(@Body body: PlanCommonRequest): Call<BaseResponse>

}
