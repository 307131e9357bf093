package com.peldevik.planB.mainFloat

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Lets the top card of the stack (the last item) be swiped away in any direction and reports its
 * position; the listener removes it.
 */
class SlideCardCallBack : ItemTouchHelper.Callback() {
    private var onCurrentDataListener: ((position: Int) -> Unit)? = null

    fun setOnCurrentDataListener(listener: (position: Int) -> Unit) {
        onCurrentDataListener = listener
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val count = recyclerView.adapter?.itemCount ?: 0
        val swipeFlags = if (viewHolder.bindingAdapterPosition == count - 1) {
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT or ItemTouchHelper.UP or ItemTouchHelper.DOWN
        } else 0
        return makeMovementFlags(0, swipeFlags)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        onCurrentDataListener?.invoke(viewHolder.bindingAdapterPosition)
    }
}
