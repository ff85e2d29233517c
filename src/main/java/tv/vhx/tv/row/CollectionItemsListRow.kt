/*
 * Defines a browse row that shows a collection's items, together with the presenter that fills it.
 * While a row is bound, the presenter collects the row source's item flow into the row's adapter.
 * The running job is stored in a tag on the row view, so each rebind or unbind cancels the
 * previous one.
 */
package tv.vhx.tv.row

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.RowPresenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.api.models.collection.Collection
import tv.vhx.browse.CollectionItemsSource
import tv.vhx.tv.adapter.ItemsRowAdapter

/**
 * A row of cards showing the first items of [collection], loaded by [itemsSource].
 */
class CollectionItemsListRow(
    val collection: Collection,
    headerItem: HeaderItem,
    val itemsAdapter: ItemsRowAdapter,
    val itemsSource: CollectionItemsSource<*>
) : ListRow(headerItem, itemsAdapter) {

    /**
     * Draws list rows; a [CollectionItemsListRow] fills its adapter from its source while it is
     * bound.
     */
    open class Presenter(focusZoomFactor: Int) : ListRowPresenter(focusZoomFactor) {

        /**
         * SupervisorJob keeps one failing row from cancelling the others, and Main.immediate makes
         * setItems run on the main thread.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

        /** Whether a selected row is highlighted (leanback's select effect). */
        var isSelectEffectEnabled: Boolean
            get() = selectEffectEnabled
            @JvmName("setSelectEffectEnabledValue") set(value) { selectEffectEnabled = value }

        override fun onBindRowViewHolder(holder: RowPresenter.ViewHolder, item: Any) {
            super.onBindRowViewHolder(holder, item)
            (holder.view.getTag(R.id.tv_row_items_job) as? Job)?.cancel()
            // Any earlier job on this recycled view has already been cancelled, so a plain ListRow
            // ends up with no collector.
            val row = item as? CollectionItemsListRow ?: return
            // Every emission replaces the adapter's items for as long as the job runs.
            val job = scope.launch {
                row.itemsSource.items.collect { items -> row.itemsAdapter.setItems(items) }
            }
            // The tag lets the next bind or unbind of this same view find and cancel the job.
            holder.view.setTag(R.id.tv_row_items_job, job)
        }

        override fun onUnbindRowViewHolder(holder: RowPresenter.ViewHolder) {
            (holder.view.getTag(R.id.tv_row_items_job) as? Job)?.cancel()
            // The tag is cleared so that the unbound view holds no reference to the finished job.
            holder.view.setTag(R.id.tv_row_items_job, null)
            super.onUnbindRowViewHolder(holder)
        }
    }
}
