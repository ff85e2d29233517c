/*
 * Loads a single refresh page from a paging source for the series' collection content and keeps
 * only the Collection items. Any result that is not a Page, such as an error, yields an empty
 * list.
 */
package tv.vhx.collection

import androidx.paging.PagingSource
import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.collection.Collection
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory

internal class ItemDetailsViewModelLoadSeasons(
        private val series: Item
) {

    suspend operator fun invoke() = ItemsPagingSourceFactory(ItemsPagingSourceFactory.ContentType.Collection(series.id))
            .create()
            .load(PagingSource.LoadParams.Refresh(1, 0, false))
            .let { if (it is PagingSource.LoadResult.Page) it.data else emptyList() }
            .filterIsInstance<Collection>()
}
