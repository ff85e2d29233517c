/*
 * Collects paging data from a flow and stores each emitted value into the view model's item view
 * state, replacing the previous one.
 */
package tv.vhx.tv.details

import androidx.leanback.widget.Row
import androidx.paging.PagingData
import kotlinx.coroutines.flow.FlowCollector

internal class PagingDataCollector(private val viewModel: TvItemDetailsViewModel) : FlowCollector<PagingData<Row>> {

    override suspend fun emit(data: PagingData<Row>) {
        viewModel.updateItemViewState {
            it.copy(pagingData = data)
        }
    }
}
