package com.peldevik.planB.mainFloat

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Lays the cards out as a stack: every card fills the list, the last item is the top card, and up to
 * [MAX_SHOW_COUNT] cards lie under it, each a little smaller and lower than the one above.
 */
class SlideCardLayoutManager : RecyclerView.LayoutManager() {
    companion object {
        const val MAX_SHOW_COUNT = 3
        const val SCALE_GAP = 0.05f
        const val TRANSLATE_Y_GAP = 30f
    }

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams =
        RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)
        val count = itemCount
        for (position in maxOf(0, count - MAX_SHOW_COUNT) until count) {
            val view = recycler.getViewForPosition(position)
            addView(view)
            measureChildWithMargins(view, 0, 0)
            layoutDecoratedWithMargins(view, 0, 0, getDecoratedMeasuredWidth(view), getDecoratedMeasuredHeight(view))
            val level = count - 1 - position
            view.scaleX = 1 - level * SCALE_GAP
            view.scaleY = 1 - level * SCALE_GAP
            view.translationY = level * TRANSLATE_Y_GAP
        }
    }
}
