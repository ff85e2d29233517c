/*
 * Turns one page of a collection's child items into Leanback rows for a Paging source, and pages
 * forward only. Each load fetches a page and keeps only the children that are themselves
 * collections. Each of those becomes a CollectionItemsListRow with its own CollectionItemsSource,
 * which loads that row's cards in the shared coroutine scope.
 */
package tv.vhx.tv.details.data

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.Row
import androidx.paging.PagingSource
import androidx.paging.PagingState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.reactive.awaitFirst

import tv.vhx.api.models.collection.Collection
import tv.vhx.browse.CollectionItemsSource
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.row.CollectionItemsListRow

class TvSeriesRowsPagingSource(
    val collection: Collection,
    private val coroutineScope: CoroutineScope,
    private val viewAllPosition: Int = 10
) : PagingSource<Int, Row>() {

    /**
     * Always 1, so a refresh restarts from the first page whatever the scroll position.
     */
    override fun getRefreshKey(state: PagingState<Int, Row>): Int? = 1

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Row> {
        return try {
            val currentPage = params.key ?: 1
            // Blocks the coroutine until the reactive call's first emission, which carries the
            // items and pagination for currentPage.
            val items = BrandInteractor.getSiteApiClient().collection(collection.id)
                .items(currentPage, viewAllPosition, true).awaitFirst()

            // Page 1 with more pages gives nextKey 2; without more pages it gives null, which ends
            // paging.
            val nextOffset = if (items.pagination.hasNextPage) currentPage + 1 else null

            val cardPresenter = CardPresenter.getInstance()
            // Children that are not collections are dropped, so a page can yield fewer rows than
            // items, or none.
            val rows = items.items.filterIsInstance<Collection>().map {
                val headerItem = HeaderItem(it.id, it.title)
                // With the default viewAllPosition of 10, previousPageSize is 11.
                val itemsSource = CollectionItemsSource(
                    apiClient = BrandInteractor.getSiteApiClient(),
                    collection = it,
                    coroutineScope = coroutineScope,
                    viewAllItemPosition = viewAllPosition,
                    previousPageSize = viewAllPosition + 1,
                    collectionItemToPresenterItem = { i -> CardPresenter.CardItem.Item(i) },
                    extraFileItemToPresenterItem = { i -> CardPresenter.CardItem.Item(i) },
                    viewAllItemToPresenterItem = { c -> CardPresenter.CardItem.ViewAll.Parent(c) },
                    placeholderToPresenterItem = { CardPresenter.CardItem.Placeholder }
                )
                CollectionItemsListRow(
                    it,
                    headerItem,
                    ItemsRowAdapter(cardPresenter),
                    itemsSource
                )
            }
            // prevKey is null because pages are only appended.
            LoadResult.Page(
                data = rows,
                prevKey = null,
                nextKey = nextOffset
            )
        } catch (e: Exception) {
            // Any exception from the fetch or the row building is reported as a load error rather
            // than thrown.
            LoadResult.Error(e)
        }
    }
}
