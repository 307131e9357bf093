/*
 * Loads one user's notices page by page from the HTTP service for Jetpack Paging, with keys that
 * are 1-based page numbers. Each load asks for 10 records, and any exception becomes a paging
 * error.
 */
package com.peldevik.planB.ui.profile.notice

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.peldevik.planB.user.CommonRequest
import com.peldevik.planB.web.http.AppService
import com.peldevik.planB.web.http.RetrofitManager

class MyPagingSource(private val userId: String) : PagingSource<Int, NoticeUiState>() {
    override fun getRefreshKey(state: PagingState<Int, NoticeUiState>): Int? {
        val anchorPosition = state.anchorPosition ?: return null
        val page = state.closestPageToPosition(anchorPosition) ?: return null
        // The key one after the closest page's previous key, or one before its next key, is that
        // page's own number; for example, prevKey 2 gives 3.
        return page.prevKey?.plus(1) ?: page.nextKey?.minus(1)
    }

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, NoticeUiState> {
        return try {
            val page = params.key ?: 1
            val responseList = RetrofitManager.createService(RetrofitManager.URL, AppService::class.java)
                .queryNotice(CommonRequest(userId, page, 10))

            LoadResult.Page(
                data = responseList.data?.records ?: emptyList(),
                prevKey = if (page == 1) null else page - 1,
                nextKey = if((responseList.data?.current?:0) < (responseList.data?.pages?:0)) page + 1 else null
            )
        } catch (e: Exception) {
            LoadResult.Error(e)
        }
    }
}
