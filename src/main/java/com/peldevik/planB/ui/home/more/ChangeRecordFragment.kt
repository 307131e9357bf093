/*
 * Shows the change records of one plan, whose id comes from the fragment arguments. onViewCreated
 * builds a ChangeRecordViewModel, and reading its vm starts the first load. Each LiveData update
 * either fills the list or shows the empty view, and then closes the refresh indicator.
 * Pull-to-refresh and a ChangeRecordRefreshEvent posted on the EventBus both call loadRecords
 * again. Load-more is turned off, and the EventBus registration made in onViewCreated is undone in
 * onDestroyView.
 */
package com.peldevik.planB.ui.home.more

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.Observer
import com.peldevik.planB.ui.AbsListFragment
import com.peldevik.planB.ui.MyListAdapter
import com.peldevik.planB.web.http.HTTP_SUCCESS_CODE
import com.scwang.smart.refresh.layout.api.RefreshLayout
import java.text.SimpleDateFormat
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChangeRecordFragment :
    AbsListFragment<ChangeRecordViewModel.Record, ChangeRecordAdapter.ViewHolder>() {
    private var planId: String? = null
    private var model: ChangeRecordViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The key "param1" must match the one written in newInstance.
            planId = it.getString("param1")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Stops the setup when there is no id, so the planId!! below cannot throw.
        if (planId.isNullOrBlank()) {
            Toast.makeText(activity, "未知错误", Toast.LENGTH_SHORT).show()
            return
        }
        EventBus.getDefault().register(this)
        refreshLayout?.setEnableLoadMore(false)
        // A new model is built each time the view is created and is given the plan id for its
        // first load.
        model = ChangeRecordViewModel(planId!!)
        // Reading vm here creates the LiveData and starts the first request through its getter.
        model?.vm?.observe(viewLifecycleOwner, Observer { response ->
            if (response.status != HTTP_SUCCESS_CODE) {
                contentEmptyView?.visibility = View.VISIBLE
                setItems(null)
                Toast.makeText(activity, response.message + " (code ${response.status})", Toast.LENGTH_LONG).show()
            } else {
                response.data?.let {
                    // An empty list and missing data both end in the empty view and a cleared
                    // list.
                    if (it.size > 0) {
                        contentEmptyView?.visibility = View.GONE
                        setItems(it.toMutableList())
                    } else {
                        contentEmptyView?.visibility = View.VISIBLE
                        setItems(null)
                    }
                } ?: run {
                    contentEmptyView?.visibility = View.VISIBLE
                    setItems(null)
                }
            }
            // Runs after every response, success or failure, so the refresh indicator never stays
            // spinning.
            notifyDataSetChanged()
            refreshLayout?.finishRefresh()
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChangeRecordRefreshEvent(event: ChangeRecordRefreshEvent) {
        // Goes through the same path as pull-to-refresh; MAIN thread mode is needed because the
        // handler touches views.
        refreshLayout?.apply { onRefresh(this) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        planId?.let {
            model?.loadRecords(it)
        }
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
    }

    override fun getMyAdapter(): MyListAdapter<ChangeRecordViewModel.Record, ChangeRecordAdapter.ViewHolder> {
        // The date and time formatters are built once and handed to the adapter.
        val monthDayFormat = SimpleDateFormat("yyyy.MM.dd")
        val timeFormat = SimpleDateFormat("HH:mm:ss")
        return ChangeRecordAdapter(monthDayFormat, timeFormat)
    }

    companion object {
        @JvmStatic
        fun newInstance(planId: String) =
            ChangeRecordFragment().apply {
                arguments = Bundle().apply {
                    putString("param1", planId)
                }
            }
    }
}
