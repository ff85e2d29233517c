/*
 * Fetches the first page of ROW_SIZE items of the collection by awaiting the first emission, then
 * turns it into one card row titled and keyed by the collection, each card placed in it. Any
 * failure becomes an error page, and null keys stop further loads.
 */
package tv.vhx.tv.details.data

import androidx.leanback.widget.Row
import androidx.paging.PagingSource
import androidx.paging.PagingState
import kotlinx.coroutines.reactive.awaitFirst
import tv.vhx.api.models.collection.Collection
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ContextParent

/**
 * The rows of a movie or playlist: one row of its videos.
 */
class TvSingleVideosRowsPagingSource(val collection: Collection) : PagingSource<Int, Row>() {

    override fun getRefreshKey(state: PagingState<Int, Row>): Int? = null

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Row> = singlePageOf {
        val page = BrandInteractor.siteApiClient.collection(collection.id).items(1, ROW_SIZE, true).awaitFirst()
        itemsRowOf(collection.id, collection.title, page.items, ContextParent.from(collection))
    }

    private companion object {
        const val ROW_SIZE = 50
    }
}
