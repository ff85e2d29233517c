/*
 * Function object that maps a PurchasesManager to its collection property, for callers that expect
 * a plain function.
 */
package tv.vhx.tv.home.library

import tv.vhx.api.models.collection.Collection
import tv.vhx.tvod.PurchasesManager

internal object PurchasesCollectionSelector : (PurchasesManager) -> Collection {
    override fun invoke(manager: PurchasesManager): Collection = manager.collection
}
