/*
 * Unlocks a plan permanently by sending its id and the current user's id, with the second field
 * null. The request goes to the admin or participator unlock endpoint, chosen by isAdminPage.
 */
package com.peldevik.planB.ui.main

import com.peldevik.planB.ui.home.BasePlanModel
import com.peldevik.planB.ui.home.more.ChangeRecordViewModel
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.BaseResponse

internal suspend fun AbsPlanFragment.unlockPermanentAction(item: BasePlanModel): BaseResponse {
    val reqData = ChangeRecordViewModel.RecordRequest(
        item.planId,
        null,
        userId = UserManager.user?.userId
    )
    return if (isAdminPage)
        service.adminUnlockPlan(reqData)
    else
        service.participatorUnlockPlan(reqData)
}
