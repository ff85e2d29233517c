package tv.vhx.tv.adapter

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.DiffCallback
import androidx.leanback.widget.Presenter

/**
 * The adapter of one row of cards.
 */
class ItemsRowAdapter(presenter: Presenter) : ArrayObjectAdapter(presenter) {

    /** Replaces the row's items; items equal to the ones shown are not rebound. */
    fun setItems(items: List<*>) {
        setItems(items, EqualityDiffCallback)
    }

    private object EqualityDiffCallback : DiffCallback<Any>() {
        override fun areItemsTheSame(oldItem: Any, newItem: Any) = oldItem == newItem
        override fun areContentsTheSame(oldItem: Any, newItem: Any) = oldItem == newItem
    }
}
