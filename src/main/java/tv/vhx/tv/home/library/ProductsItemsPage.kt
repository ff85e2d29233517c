package tv.vhx.tv.home.library

import tv.vhx.api.models.Pagination
import tv.vhx.api.models.collection.CollectionWithItems
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.response.ItemsPage

/**
 * A page of the user's purchased products, built from the purchases collection's page.
 */
class ProductsItemsPage(
    collectionWithItems: CollectionWithItems<OTTProduct>,
    override val pagination: Pagination
) : ItemsPage<OTTProduct> {
    override val items: List<OTTProduct> = collectionWithItems.itemsPage.items
}
