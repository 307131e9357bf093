/*
 * Base list screen: it inflates a layout that holds a pull-to-refresh container and a
 * RecyclerView, registers itself for refresh and load-more, and installs the adapter returned by
 * the subclass's getMyAdapter. The item accessors and the click-listener setter pass straight to
 * that adapter, so they do nothing until onViewCreated has run. Subclasses must implement
 * onRefresh and onLoadMore from the two listener interfaces. They must also call
 * notifyDataSetChanged after setItems or addItems, because neither of those redraws the list.
 */
package com.peldevik.planB.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.peldevik.planB.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

abstract class AbsListFragment<T, V : RecyclerView.ViewHolder> : AbsFragment(), OnRefreshListener,
    OnLoadMoreListener {

    companion object {
        /**
         * Page size kept in the companion object so subclasses share one value.
         */
        val PLAN_LIST_PAGR_COUNT = 10
    }

    protected var refreshLayout: SmartRefreshLayout? = null

    protected var contentEmptyView:View? = null

    private var myTAdapter: MyListAdapter<T, V>? = null
    private var recyclerView: RecyclerView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        contentEmptyView = view.findViewById(R.id.layout_content_empty)

        refreshLayout = view.findViewById(R.id.refreshLayout)
        refreshLayout?.setOnRefreshListener(this)
        refreshLayout?.setOnLoadMoreListener(this)
        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView?.layoutManager = LinearLayoutManager(activity)
        // getMyAdapter runs once per view creation, and the result is kept so that the accessors
        // below reach the same instance the RecyclerView displays.
        myTAdapter = getMyAdapter()
        recyclerView?.adapter = myTAdapter
    }

    fun setItems(items: MutableList<T>?) {
        myTAdapter?.items = items;
    }

    fun getItems(): MutableList<T>? {
        return myTAdapter?.items
    }

    fun addItems(items: List<T>) {
        myTAdapter?.addItems(items);
    }

    fun notifyDataSetChanged() {
        myTAdapter?.notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: MyListAdapter.OnItemClickListener<T>?) {
        myTAdapter?.setOnItemClickListener(listener)
    }

    abstract fun getMyAdapter(): MyListAdapter<T, V>


}
