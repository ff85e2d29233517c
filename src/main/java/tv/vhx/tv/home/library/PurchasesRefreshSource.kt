/*
 * Refreshes a PurchasesManager with the argument 10, then maps each emitted page through
 * PurchasedPageMapper, so callers receive a ProductsItemsPage rather than the raw items page.
 */
package tv.vhx.tv.home.library

import io.reactivex.Single
import tv.vhx.api.models.collection.CollectionWithItems
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.tvod.PurchasesManager

internal object PurchasesRefreshSource :
    (PurchasesManager) -> Single<CollectionWithItems<OTTProduct>> {
    override fun invoke(manager: PurchasesManager): Single<CollectionWithItems<OTTProduct>> =
        manager.refresh(10)
            .map(PurchasedPageMapper)
}
