package tv.vhx.api.models.collection

import tv.vhx.api.response.ItemsPage

/** A collection together with one page of its items. */
data class CollectionWithItems<T>(val collection: Collection, val itemsPage: ItemsPage<T>)
