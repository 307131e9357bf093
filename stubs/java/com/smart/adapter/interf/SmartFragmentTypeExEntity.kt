// Stand-in for SmartViewPager2Adapter's (com.smart.adapter) SmartFragmentTypeExEntity: an item that names
// the type of fragment that shows it.
package com.smart.adapter.interf

abstract class SmartFragmentTypeExEntity {
    abstract fun getFragmentType(): Int
}
