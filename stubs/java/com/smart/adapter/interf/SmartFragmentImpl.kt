// Stand-in for SmartViewPager2Adapter's (com.smart.adapter) SmartFragmentImpl: a hosted fragment gets its
// item through initSmartFragmentData before it is shown.
package com.smart.adapter.interf

interface SmartFragmentImpl<T> {
    fun initSmartFragmentData(bean: T)
}
