/*
 * Wraps a downstream collector so that each emitted value is cast to PagingData, has every item
 * mapped through the model's list transform, and is then forwarded.
 */
package tv.vhx.collection

import androidx.paging.PagingData
import androidx.paging.map
import kotlinx.coroutines.flow.FlowCollector

class ItemDetailsViewModelItemsFlowCollector<T>(
        private val collector: FlowCollector<Any>,
        private val model: ItemDetailsViewModel
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        collector.emit((value as PagingData<Any>).map(model.itemsListPagerFlowTransform()))
    }
}
