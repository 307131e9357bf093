/*
 * Shows a vertically paged list of plans that loads from page 1 on pull-to-refresh and appends
 * further pages as the user scrolls, while subclasses supply the actual fetch through loadData.
 * The initial autoRefresh and every later refresh go to onRefresh, which resets currentPage and
 * calls loadHome. loadHome runs loadData in a coroutine and hands the response to parse, which
 * builds a fresh adapter for page 1 or appends to the existing one. The adapter's load-more
 * listener advances currentPage and calls loadHome again, so currentPage is the state shared by
 * all of these steps. While the view exists, EventBus events keep the shown items in step with
 * removals and edits made elsewhere.
 */
package com.peldevik.planB.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsListFragment
import com.peldevik.planB.ui.home.BasePlanModel
import com.peldevik.planB.ui.home.BasePlanModelResponse
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.httpErrorToDesc
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.smart.adapter.SmartViewPager2Adapter
import com.smart.adapter.interf.OnLoadMoreListener
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class MainTabFragment : Fragment(), OnRefreshListener {

    private var refreshLayout: SmartRefreshLayout? = null
    private var viewPager: ViewPager2? = null
    private var loadingView: View? = null

    /**
     * Shared by the subclasses' loadData implementations.
     */
    protected val service = RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)
    private var mAdapter: SmartViewPager2Adapter<BasePlanModel>? = null

    /**
     * The last page requested, which is 1 after a refresh. Load-more raises it before the request
     * is sent, and a failed load-more lowers it again.
     */
    private var currentPage = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main_tab, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Paired with the unregister in onDestroyView, so the handlers below only run while the
        // views they touch exist.
        EventBus.getDefault().register(this)

        loadingView = view.findViewById(R.id.fl_loading)
        loadingView?.setOnClickListener { /* 屏蔽加载时的点击 */ }

        // SmartRefreshLayout
        refreshLayout = view.findViewById(R.id.refreshLayout)
        refreshLayout?.setOnRefreshListener(this)
        // Paging is driven by the adapter's own load-more listener, not by this layout's footer.
        refreshLayout?.setEnableLoadMore(false)
        refreshLayout?.setEnableRefresh(true)

        // ViewPager2
        viewPager = view.findViewById(R.id.pager)
        viewPager?.orientation = ViewPager2.ORIENTATION_VERTICAL

        // Sends the first load through onRefresh, the same path as a manual pull.
        refreshLayout?.autoRefresh()
    }

    abstract fun selectedTabPosition(): Int

    /**
     * Called only from parse for page 1, after onViewCreated has set viewPager, so each refresh
     * gets a new adapter and the old list is discarded.
     */
    private fun buildAdapter() {
        mAdapter = SmartViewPager2Adapter.Builder<BasePlanModel>(this)
            .addFragment(1, MainCardHomeFragment::class.java)
            .addFragment(2, MainTimeHomeFragment::class.java)
            .setPreLoadLimit(AbsListFragment.PLAN_LIST_PAGR_COUNT)
            .build(viewPager!!)
            .apply {
                setOnLoadMoreListener(object : OnLoadMoreListener {
                    override fun onLoadMore(smartAdapter: SmartViewPager2Adapter<*>) {
                        // Raised before the request so parse can tell stale pages apart: at page 2
                        // a load-more sets 3 and calls loadHome(3), and the response is kept only
                        // if currentPage is still 3.
                        currentPage++
                        loadHome(currentPage)
                    }
                })
            }
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        currentPage = 1
        loadHome(1)
    }

    protected abstract suspend fun loadData(page: Int): BasePlanModelResponse

    /**
     * The coroutine is tied to the fragment's lifecycle, and the finally block hides the overlay
     * on success, failure and cancellation alike.
     */
    protected fun loadHome(page: Int) {
        lifecycleScope.launch {
            loadingView?.visibility = View.VISIBLE
            try {
                parse(loadData(page), page)
            } catch (e: Exception) {
                // Cancellation (the fragment destroyed mid-request) is no error to show.
                if (e is CancellationException) throw e
                // A failed load-more gives its page back, so the next one asks for it again.
                if (page > 1 && page == currentPage) currentPage--
                refreshLayout?.finishRefresh()
                Toast.makeText(requireContext(), httpErrorToDesc(e), Toast.LENGTH_LONG).show()
            } finally {
                loadingView?.visibility = View.GONE
            }
        }
    }

    fun showLoading() {
        loadingView?.visibility = View.VISIBLE
    }

    fun hideLoading() {
        loadingView?.visibility = View.GONE
    }

    private fun parse(response: BasePlanModelResponse, page: Int) {
        // A later page asked for before a refresh (which set currentPage back to 1) belongs to the
        // old list and is dropped.
        if (page > 1 && page != currentPage) return
        // This runs for load-more responses too, where stopping a refresh indicator that is not
        // showing is harmless.
        refreshLayout?.finishRefresh()
        if (response.status != HTTP_SUCCESS_CODE) {
            // As in loadHome, a refused load-more gives its page back.
            if (page > 1) currentPage--
            Toast.makeText(requireContext(), "${response.message} (code ${response.status})", Toast.LENGTH_LONG).show()
            return
        }
        val data = response.data
        // A missing data object counts as zero pages, which ends load-more below.
        val totalPages = data?.pages ?: 0
        // Page 1 replaces the whole list, and later pages append to it.
        if (currentPage == 1) {
            buildAdapter()
            mAdapter?.addData(data?.records ?: arrayListOf())
            viewPager?.adapter = mAdapter
        } else {
            mAdapter?.addData(data?.records ?: arrayListOf())
        }
        // With pages = 3, loading page 3 leaves currentPage at 3, which is at least 3, so the
        // adapter stops asking for more. An empty result (0 pages) stops it at page 1.
        if (currentPage >= totalPages) {
            mAdapter?.finishLoadMoreWithNoMoreData()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshEvent(event: AbsPlanFragment.RefreshEvent) {
        // Goes through onRefresh, so the list reloads from page 1.
        refreshLayout?.autoRefresh()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPlanRemoveEvent(event: OnPlanRemoveEvent) {
        val pos = mAdapter?.getItemPosition(event.item)
        // The result is null before the first adapter is built and negative when the item is not
        // listed, and both are ignored.
        if (pos != null && pos >= 0) {
            mAdapter?.removeData(pos)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPlanModifyEvent(event: OnPlanModifyEvent) {
        // Matched by planId, not by instance, because the event may carry a different object for
        // the same plan.
        val model = mAdapter?.getData()?.find { it.planId == event.item.planId }
        if (model != null) {
            val pos = mAdapter?.getItemPosition(model)
            if (pos != null && pos >= 0) {
                // Calls copy on the instance the adapter holds, passing the event's item, and then
                // notifies that position so its page redraws.
                model.copy(event.item)
                mAdapter?.notifyItemChanged(pos)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPlanModifyDirectEvent(event: OnPlanModifyDirectEvent) {
        // Looked up by the event's own instance and only redrawn, with nothing copied.
        val pos = mAdapter?.getItemPosition(event.item)
        if (pos != null && pos >= 0) {
            mAdapter?.notifyItemChanged(pos)
        }
    }

    /**
     * False when the view has not been created.
     */
    fun isRefresh() = refreshLayout?.isRefreshing ?: false

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }
}
