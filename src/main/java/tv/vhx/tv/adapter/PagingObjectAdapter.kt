/*
 * Adapts AsyncPagingDataDiffer to leanback. Leanback reads size() and get() from the differ, and
 * the differ's list updates are forwarded as ObjectAdapter notifications, so rows appear as pages
 * arrive. Reading an item through get() also tells the differ which position was reached, and that
 * is what lets it load further pages.
 */
package tv.vhx.tv.adapter

import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.SinglePresenterSelector
import androidx.paging.AsyncPagingDataDiffer
import androidx.paging.CombinedLoadStates
import androidx.paging.PagingData
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import kotlinx.coroutines.flow.Flow

/**
 * A leanback [ObjectAdapter] over paged data: items load as the view reaches them.
 */
class PagingObjectAdapter<T : Any>(
    presenterSelector: PresenterSelector,
    diffCallback: DiffUtil.ItemCallback<T> = EqualityDiffCallback()
) : ObjectAdapter(presenterSelector) {

    /**
     * One presenter for every item.
     */
    constructor(presenter: Presenter) : this(SinglePresenterSelector(presenter))

    private val differ = AsyncPagingDataDiffer(
        diffCallback = diffCallback,
        updateCallback = object : ListUpdateCallback {
            override fun onInserted(position: Int, count: Int) = notifyItemRangeInserted(position, count)
            override fun onRemoved(position: Int, count: Int) = notifyItemRangeRemoved(position, count)
            override fun onMoved(fromPosition: Int, toPosition: Int) = notifyItemMoved(fromPosition, toPosition)
            override fun onChanged(position: Int, count: Int, payload: Any?) =
                notifyItemRangeChanged(position, count, payload)
        }
    )

    val loadStateFlow: Flow<CombinedLoadStates> get() = differ.loadStateFlow

    /** The items loaded so far. */
    val items: List<T> get() = differ.snapshot().items

    /**
     * This suspends for as long as the data stays current, so it must run in its own coroutine. A
     * newer submitData replaces it.
     */
    suspend fun submitData(pagingData: PagingData<T>) = differ.submitData(pagingData)

    fun refresh() = differ.refresh()

    /**
     * Counts placeholders too, if the paging data has them, so get() may return null for a
     * position that has not loaded yet.
     */
    override fun size(): Int = differ.itemCount

    override fun get(position: Int): Any? = differ.getItem(position)

    /**
     * The default callback uses equals for both checks, so a changed item is treated as removed
     * and reinserted rather than rebound in place.
     */
    private class EqualityDiffCallback<T : Any> : DiffUtil.ItemCallback<T>() {
        override fun areItemsTheSame(oldItem: T, newItem: T) = oldItem == newItem
        override fun areContentsTheSame(oldItem: T, newItem: T) = oldItem == newItem
    }
}
