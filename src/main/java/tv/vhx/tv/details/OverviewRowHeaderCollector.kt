package tv.vhx.tv.details

import androidx.paging.PagingData
import androidx.paging.insertHeaderItem
import kotlinx.coroutines.flow.FlowCollector
import tv.vhx.tv.details.row.ItemDetailsOverviewRow

/**
 * Forwards each emitted [PagingData], with the view model's overview row inserted as header when present.
 */
class OverviewRowHeaderCollector<T>(
        private val collector: FlowCollector<PagingData<*>>,
        private val viewModel: TvItemDetailsViewModel
) : FlowCollector<Any?> {
    /**
     * Forwards each page set downstream, adding the overview row as header only when the view
     * model holds one.
     */
    override suspend fun emit(value: Any?) {
        var newValue = value as PagingData<Any>
        // With no overview row, the page set is forwarded without a header.
        viewModel.itemDetailsOverviewRow?.let {
            newValue = value.insertHeaderItem(item = it)
        }

        collector.emit(newValue)
    }
}
