/*
 * Exposes a user's TVOD purchases as a dynamic collection that is stored locally under a fixed
 * negative id, and removes expired purchases together with their downloaded files. refresh
 * resolves the collection from local storage, clears its stored items, fetches page one and saves
 * it before returning it. deleteExpiredPurchases runs on the io scheduler and blocks on each call
 * in turn. The purchase count and the has-purchases flag come from app preferences rather than
 * from the API.
 */
package tv.vhx.tvod

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import kotlin.collections.flatten

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.collection.CollectionWithItems
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.response.CollectionItemsPage
import tv.vhx.api.response.ItemsPage
import tv.vhx.api.response.ProductsPage
import tv.vhx.extension.debugLog
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.util.download.manager.DLManager
import tv.vhx.util.download.manager.offlineContentApi

class PurchasesManager(private val purchasesApiClient: VimeoOTTApiClient.PurchasesApiClient) {

    companion object {
        /**
         * The same id keys the local storage and the Collection model, so both refer to one
         * record.
         */
        const val UNLOCKED_TVODS_FAKE_ID: Long = -3L
    }

    internal val collectionStorage = VimeoOTTLocalStorage.CollectionStorage(UNLOCKED_TVODS_FAKE_ID)
    val collection: Collection = Collection(
        id = UNLOCKED_TVODS_FAKE_ID,
        title = VHXApplication.getString(R.string.library_tabs_purchases_title_text),
        type = CollectionType.DYNAMIC,
    )

    fun delete(productId: Long) = purchasesApiClient.delete(productId)

    fun deleteExpiredPurchases(): Completable {
        return Completable
            .fromAction {
                // Blocking is acceptable because subscribeOn moves the action onto an io thread,
                // and an error from any blocking call fails the Completable.
                val expiredPurchases = purchasesApiClient.listExpired().blockingGet()
                debugLog("${expiredPurchases.size} Expired Purchases found")

                // With no expired purchases, no product lookups, file removals or deletes happen.
                if (expiredPurchases.isEmpty()) return@fromAction

                // Get the items of the product of each expired purchase
                val productItems = expiredPurchases.map { BrandInteractor.siteApiClient.product(it.productId).items().blockingFirst().items }
                // This counts one list per expired purchase, not the individual items.
                debugLog("${productItems.size} Expired Purchase items found")

                // Get Offline Videos for Product Items
                val offlineVideos = productItems.flatten().mapNotNull {
                    try {
                        // An item without an offline record throws, and the null drops it. For
                        // example, three items with one download yield one OfflineVideo.
                        offlineContentApi.get(it.id).blockingGet()
                    } catch (e: Exception) {
                        null
                    }
                }

                // Delete downloaded content for Offline Videos
                offlineVideos.forEach {
                    debugLog("Deleting OfflineVideo: ${it.id}")
                    // Files are removed before any purchase is deleted, so a later delete failure
                    // leaves the files already gone.
                    DLManager.removeDownloadFiles(it)
                }

                // Remove expired access purchases
                expiredPurchases.forEach {
                    debugLog("Deleting Purchase: ${it.productId}")
                    // Deletes run one after another, and the first failure stops the rest.
                    purchasesApiClient.delete(it.productId).blockingAwait()
                }
            }
            .subscribeOn(Schedulers.io())
    }

    /**
     * If the stored collection can't be read, the default collection is saved instead.
     */
    val asyncCollection: Single<Collection>
        get() = collectionStorage.get().onErrorResumeNext { collectionStorage.save(collection) }

    fun hasTvodPurchases(): Boolean = VHXApplication.preferences.hasUnlockedTvods()

    fun items(page: Int, pageSize: Int? = null): Single<ProductsPage> {
        return purchasesApiClient.items(page, pageSize)
    }

    /**
     * Stored items are cleared before page one is fetched, so storage holds only the fresh first
     * page, or nothing if the fetch fails.
     */
    fun refresh(pageSize: Int? = null): Single<CollectionWithItems<OTTProduct>> {
        return asyncCollection
            .flatMap { collection ->
                collectionStorage.clearItems().andThen(items(1, pageSize))
                    .map { productsPage ->
                        // Save items to storage
                        collectionStorage.saveItems(CollectionItemsPage(productsPage.items, productsPage.pagination))
                        // Expose the products page as an items page
                        val productsPagination = productsPage.pagination
                        // Adapts the ProductsPage to the ItemsPage shape that CollectionWithItems
                        // takes.
                        val opaqueItemsPage = object : ItemsPage<OTTProduct> {
                            override val items = productsPage.items
                            override val pagination = productsPagination
                        }
                        CollectionWithItems(collection, opaqueItemsPage)
                    }
            }
    }

    fun tvodPurchasesCount(): Int = VHXApplication.preferences.unlockedTvodCount()
}
