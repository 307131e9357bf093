// Stand-in for SmartViewPager2Adapter (com.smart.adapter, github lihangleo2): a FragmentStateAdapter whose
// pages are fragments chosen by each item's type; it asks for more data as the pager nears the end.
// Only the members the app calls.
package com.smart.adapter

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.smart.adapter.interf.OnLoadMoreListener
import com.smart.adapter.interf.SmartFragmentImpl
import com.smart.adapter.interf.SmartFragmentTypeExEntity

class SmartViewPager2Adapter<T : SmartFragmentTypeExEntity> private constructor(
    fragment: Fragment,
    private val types: Map<Int, Class<out Fragment>>,
    private val preLoadLimit: Int
) : FragmentStateAdapter(fragment) {

    private val data = mutableListOf<T>()
    private val ids = mutableListOf<Long>()
    private var nextId = 0L
    private var loadMoreListener: OnLoadMoreListener? = null
    private var loading = false
    private var noMoreData = false

    class Builder<T : SmartFragmentTypeExEntity>(private val fragment: Fragment) {
        private val types = LinkedHashMap<Int, Class<out Fragment>>()
        private var preLoadLimit = 3

        fun addFragment(type: Int, cls: Class<out Fragment>): Builder<T> {
            types[type] = cls
            return this
        }

        fun setPreLoadLimit(limit: Int): Builder<T> {
            preLoadLimit = limit
            return this
        }

        fun build(viewPager: ViewPager2): SmartViewPager2Adapter<T> {
            val adapter = SmartViewPager2Adapter<T>(fragment, types, preLoadLimit)
            viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    if (viewPager.adapter === adapter) adapter.checkLoadMore(position)
                }
            })
            return adapter
        }
    }

    fun setOnLoadMoreListener(listener: OnLoadMoreListener): SmartViewPager2Adapter<T> {
        loadMoreListener = listener
        return this
    }

    fun addData(list: List<T>): SmartViewPager2Adapter<T> {
        val start = data.size
        data.addAll(list)
        list.forEach { _ -> ids.add(nextId++) }
        loading = false
        notifyItemRangeInserted(start, list.size)
        return this
    }

    fun removeData(position: Int): SmartViewPager2Adapter<T> {
        data.removeAt(position)
        ids.removeAt(position)
        notifyItemRemoved(position)
        return this
    }

    fun getData(): MutableList<T> = data

    fun getItemPosition(item: T): Int = data.indexOfFirst { it === item }

    fun finishLoadMoreWithNoMoreData(): SmartViewPager2Adapter<T> {
        noMoreData = true
        loading = false
        return this
    }

    private fun checkLoadMore(position: Int) {
        if (!loading && !noMoreData && data.isNotEmpty() && position >= data.size - preLoadLimit) {
            loadMoreListener?.let {
                loading = true
                it.onLoadMore(this)
            }
        }
    }

    override fun getItemCount(): Int = data.size

    override fun getItemId(position: Int): Long = ids[position]

    override fun containsItem(itemId: Long): Boolean = ids.contains(itemId)

    override fun createFragment(position: Int): Fragment {
        val item = data[position]
        val cls = types[item.getFragmentType()] ?: throw IllegalArgumentException("no fragment for type ${item.getFragmentType()}")
        val fragment = cls.getDeclaredConstructor().newInstance()
        @Suppress("UNCHECKED_CAST")
        (fragment as? SmartFragmentImpl<T>)?.initSmartFragmentData(item)
        return fragment
    }
}
