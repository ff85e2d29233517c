/*
 * Wraps the list API for the signed-in user's My List. collection is a placeholder that refresh
 * pairs with the first page of items. Add and remove call the API and send an analytics event only
 * once the call completes, so a failed call sends none.
 */
package tv.vhx.lists.mylist

import com.valrebex.player.ott.models.Item
import io.reactivex.Completable
import io.reactivex.Single
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.collection.CollectionWithItems
import tv.vhx.ui.item.ItemContext

/** The signed-in user's My List (watchlist), shown as a pseudo-collection. */
class MyListManager(private val api: VimeoOTTApiClient.ListApi) {

    companion object {
        /**
         * Id of the placeholder collection; items mapped with ContextParent.from(collection) carry
         * it as their parent.
         */
        const val MY_LIST_FAKE_ID: Long = -1L
    }

    /**
     * Built once per manager, with its title read from string resources at that time.
     */
    val collection: Collection = Collection(
        id = MY_LIST_FAKE_ID,
        title = VHXApplication.getString(R.string.library_tabs_my_list_title_text),
        type = CollectionType.DYNAMIC,
    )

    /** The first page of the list. */
    fun refresh(pageSize: Int? = null): Single<CollectionWithItems<Item>> =
        api.items(1, pageSize).map { CollectionWithItems(collection, it) }

    fun isOnMyList(item: Item): Single<Boolean> = api.contains(item.id)

    /** Adds the item; [screen] is where the user asked for it (analytics). */
    fun addToWatchlist(itemContext: ItemContext<*>, screen: Screen?): Completable =
        api.add(itemContext.item.id).doOnComplete { track(PlatformEventType.ADD_MY_LIST, itemContext) }

    fun removeFromWatchlist(itemContext: ItemContext<*>, screen: Screen?): Completable =
        api.remove(itemContext.item.id).doOnComplete { track(PlatformEventType.RM_MY_LIST, itemContext) }

    /**
     * Position and total come from the item's parent and are null when the item has none.
     */
    private fun track(type: PlatformEventType, itemContext: ItemContext<*>) = AnalyticsClient.sendEvent(
        type,
        itemId = itemContext.item.id,
        itemType = AnalyticsItemType.from(itemContext.item),
        itemPosition = itemContext.parent?.itemIndex,
        totalItems = itemContext.parent?.itemsTotal,
        contextParent = itemContext.parent,
    )
}
