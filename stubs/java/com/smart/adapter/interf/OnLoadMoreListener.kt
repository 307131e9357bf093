// Stand-in for SmartViewPager2Adapter's (com.smart.adapter) OnLoadMoreListener: called when the pager nears
// the end of the data it holds.
package com.smart.adapter.interf

import com.smart.adapter.SmartViewPager2Adapter

interface OnLoadMoreListener {
    fun onLoadMore(smartAdapter: SmartViewPager2Adapter<*>)
}
