/*
 * LinearLayoutManager that adds scrollToIndex, a smooth scroll to a position clamped into the
 * list. The nested scroller returns whatever vertical snap preference it was built with.
 * scrollToIndex builds it with SNAP_TO_ANY, so the target item scrolls just far enough to come
 * into view instead of being aligned to the top or bottom.
 */
package com.fenletor.gobot_temi.scene.delivery

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class CustomLinearLayoutManager(context: Context?) : LinearLayoutManager(context) {

    private class SmoothScroller(context: Context, private val verticalSnapPreference: Int) : LinearSmoothScroller(context) {
        override fun getVerticalSnapPreference(): Int {
            return verticalSnapPreference
        }
    }

    fun scrollToIndex(recyclerView: RecyclerView, index: Int, lastIndex: Int) {
        // With no context, nothing is scrolled.
        recyclerView.context?.let {
            val smoothScroller
            = SmoothScroller(it, LinearSmoothScroller.SNAP_TO_ANY)
            // Clamping examples: index 12 with lastIndex 9 gives 9; index -3 gives 0; for an empty
            // list, lastIndex -1 and index 0 give 0 through coerceAtLeast.
            when {
                index > lastIndex -> {
                    smoothScroller.targetPosition = lastIndex.coerceAtLeast(0)
                }
                index < 0 -> smoothScroller.targetPosition = 0
                else -> smoothScroller.targetPosition = index
            }

            startSmoothScroll(smoothScroller)
        }
    }
}
