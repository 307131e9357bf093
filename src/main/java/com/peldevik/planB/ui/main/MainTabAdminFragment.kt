/*
 * Supplies the admin tab's pages: each request sends the current user's id, or an empty string
 * when no user is set, with the page number and the shared page size.
 */
package com.peldevik.planB.ui.main

import com.peldevik.planB.ui.AbsListFragment
import com.peldevik.planB.ui.home.BasePlanModelResponse
import com.peldevik.planB.user.CommonRequest
import com.peldevik.planB.user.UserManager

class MainTabAdminFragment : MainTabFragment() {

    override suspend fun loadData(page: Int): BasePlanModelResponse {
        val userId = UserManager.user?.userId ?: ""
        val reqData = CommonRequest(userId, page, AbsListFragment.PLAN_LIST_PAGR_COUNT)
        return service.adminHomePage(reqData)
    }

    /**
     * Returns 1, the admin page's position in MainFragment's pager.
     */
    override fun selectedTabPosition(): Int {
        return 1
    }
}
