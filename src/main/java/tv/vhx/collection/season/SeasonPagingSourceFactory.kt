package tv.vhx.collection.season

import androidx.paging.PagingSource
import com.valrebex.player.ott.models.Item
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory

/**
 * Creates a paging source of the items in the given collection.
 */
internal class SeasonPagingSourceFactory(
    private val contentType: ItemsPagingSourceFactory.ContentType.Collection
) : () -> PagingSource<Int, Item> {
    /**
     * Each call builds a new PagingSource, because Paging needs a fresh one after every
     * invalidation.
     */
    override fun invoke(): PagingSource<Int, Item> = ItemsPagingSourceFactory(contentType).create()
}

/** The paging source factory listing this collection's items (a series' seasons). */
internal val ItemsPagingSourceFactory.ContentType.Collection.pagingSourceFactoryFor: () -> PagingSource<Int, Item>
    get() = SeasonPagingSourceFactory(this)
