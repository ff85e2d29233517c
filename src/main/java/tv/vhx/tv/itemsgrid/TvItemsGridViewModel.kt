/*
 * Pages the items of a TV grid through a Pager whose flow is cached in viewModelScope, so the
 * loaded pages survive re-collection. It also keeps a running item count. Each time the pager
 * makes a new paging source, such as on the first load or a refresh, followCount moves the count
 * subscription to that source. Instances come from Factory, which supplies the source factory.
 */
package tv.vhx.tv.itemsgrid

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.cachedIn
import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import tv.vhx.tv.data.CountableItemsPagingSource

/**
 * Pages the items of a TV grid and tells how many items the whole list holds.
 */
class TvItemsGridViewModel private constructor(
    private val pagingSourceFactory: () -> PagingSource<Int, Item>
) : ViewModel() {

    private val _itemsCount = MutableStateFlow(0)

    /** How many items the list holds (0 until known). */
    val itemsCountFlow: StateFlow<Int> get() = _itemsCount

    val itemsCount: Int get() = _itemsCount.value

    private var countJob: Job? = null

    /**
     * With pages of 20, the next page is requested when the user is within 10 items of the end of
     * those loaded; placeholders are off, so the list only holds loaded items.
     */
    val itemsPagingDataFlow: Flow<PagingData<Item>> = Pager(
        config = PagingConfig(pageSize = PAGE_SIZE, prefetchDistance = PAGE_SIZE / 2, enablePlaceholders = false),
        pagingSourceFactory = { pagingSourceFactory().also(::followCount) }
    ).flow.cachedIn(viewModelScope)

    private fun followCount(source: PagingSource<Int, Item>) {
        // Sources that cannot count leave the last count as it was.
        val countable = source as? CountableItemsPagingSource ?: return
        // Stops following the replaced source, so a stale source cannot overwrite the new count.
        countJob?.cancel()
        countJob = viewModelScope.launch {
            // Null values are skipped, so the previous count stays until the new source reports
            // its own.
            countable.count.filterNotNull().collect { _itemsCount.value = it }
        }
    }

    class Factory(private val pagingSourceFactory: () -> PagingSource<Int, Item>) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = TvItemsGridViewModel(pagingSourceFactory) as T
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
