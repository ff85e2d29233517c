/*
 * Fetches the first page of ROW_SIZE items of the product as one Rx emission and turns it into a
 * single titled card row, each card placed in the product. singlePageOf wraps the load, so a
 * failure becomes an error result, and the null keys mean no further pages.
 */
package tv.vhx.tv.details.data

import androidx.leanback.widget.Row
import androidx.paging.PagingSource
import androidx.paging.PagingState
import kotlinx.coroutines.rx2.awaitFirst
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ContextParent

/**
 * The rows of a product: one row of the items it unlocks.
 */
class TvOttProductRowsPagingSource(val product: OTTProduct) : PagingSource<Int, Row>() {

    override fun getRefreshKey(state: PagingState<Int, Row>): Int? = null

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Row> = singlePageOf {
        val page = BrandInteractor.siteApiClient.product(product.id).items(1, ROW_SIZE).awaitFirst()
        itemsRowOf(product.id, product.title, page.items, ContextParent.from(product))
    }

    private companion object {
        const val ROW_SIZE = 50
    }
}
