package tv.vhx.tv.data

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import tv.vhx.api.response.ItemsPage

/**
 * Pages items with [loadPage] (1-based pages) and tells how many items the whole list holds
 * ([count], null until the first page has loaded).
 */
class CountableItemsPagingSource(
    private val loadPage: suspend (page: Int) -> ItemsPage<*>
) : PagingSource<Int, Item>() {

    private val _count = MutableStateFlow<Int?>(null)
    val count: StateFlow<Int?> get() = _count

    override fun getRefreshKey(state: PagingState<Int, Item>): Int? = null

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Item> = try {
        val page = params.key ?: 1
        val itemsPage = loadPage(page)
        _count.value = itemsPage.pagination.count.takeIf { it > 0 } ?: itemsPage.items.size
        LoadResult.Page(
            data = itemsPage.items.filterIsInstance<Item>(),
            prevKey = if (page > 1) page - 1 else null,
            nextKey = if (itemsPage.pagination.hasNextPage) page + 1 else null
        )
    } catch (e: Exception) {
        LoadResult.Error(e)
    }
}
