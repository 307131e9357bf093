/*
 * Base adapter holding a nullable item list and a click listener; subclasses create and bind the
 * view holders and decide when to call itemClickListener.
 */
package com.peldevik.planB.ui

import androidx.recyclerview.widget.RecyclerView

abstract class MyListAdapter<T, V : RecyclerView.ViewHolder> : RecyclerView.Adapter<V>() {
    var items: MutableList<T>? = null
    protected var itemClickListener: OnItemClickListener<T>? = null

    fun addItems(items: List<T>) {
        // Creates the list on the first append, so addItems still works when items is null.
        if (this.items == null) {
            this.items = ArrayList()
        }
        this.items?.addAll(items)
    }

    override fun getItemCount(): Int {
        // A null list shows zero rows.
        return items?.size ?: 0
    }

    fun setOnItemClickListener(listener: OnItemClickListener<T>?) {
        itemClickListener = listener
    }

    interface OnItemClickListener<T> {
        fun onItemClick(item: T)
    }


}
