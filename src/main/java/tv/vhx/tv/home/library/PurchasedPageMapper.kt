/*
 * Rewraps a page of products: the collection stays the same, and the items page becomes a
 * ProductsItemsPage built from the whole page plus its original pagination.
 */
package tv.vhx.tv.home.library

import tv.vhx.api.models.collection.CollectionWithItems
import tv.vhx.api.models.product.OTTProduct

internal object PurchasedPageMapper : (CollectionWithItems<OTTProduct>) -> CollectionWithItems<OTTProduct> {
    override fun invoke(page: CollectionWithItems<OTTProduct>): CollectionWithItems<OTTProduct> =
        CollectionWithItems(
            page.collection,
            ProductsItemsPage(page, page.itemsPage.pagination)
        )
}
