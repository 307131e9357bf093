/*
 * Loads the participator tab, where each page request sends the current user's id, the page number
 * and the shared page size to participatorHomePage.
 */
package com.peldevik.planB.ui.main

import com.peldevik.planB.ui.AbsListFragment
import com.peldevik.planB.ui.home.BasePlanModelResponse
import com.peldevik.planB.user.CommonRequest
import com.peldevik.planB.user.UserManager

class MainTabParticipatorFragment : MainTabFragment() {

    override fun selectedTabPosition() = 0

    override suspend fun loadData(page: Int): BasePlanModelResponse {
        val userId = UserManager.user?.userId ?: ""
        val request = CommonRequest(userId, page, AbsListFragment.PLAN_LIST_PAGR_COUNT)
        return service.participatorHomePage(request)
    }

}
