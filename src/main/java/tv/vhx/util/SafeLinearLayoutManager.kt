package tv.vhx.util

import android.content.Context
import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A LinearLayoutManager that survives the "Inconsistency detected" crash RecyclerView throws when
 * its adapter changes during a layout: that layout pass is skipped and the next one catches up.
 */
class SafeLinearLayoutManager(context: Context?) : LinearLayoutManager(context) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Log.w("SafeLinearLayoutManager", "Layout skipped", e)
        }
    }

    override fun supportsPredictiveItemAnimations(): Boolean = false
}
