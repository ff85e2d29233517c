package tv.vhx.api.client.local

import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Completable
import io.reactivex.Single
import java.util.concurrent.ConcurrentHashMap
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.response.CollectionItemsPage

/**
 * Copies of API answers kept for the running process: pages and videos already fetched, and
 * collections the app builds itself (My List, Continue watching, Purchases) with their items.
 */
object VimeoOTTLocalStorage {
    val pages = ConcurrentHashMap<String, CollectionItemsPage>()
    val videos = ConcurrentHashMap<Long, OttVideo>()
    private val collections = ConcurrentHashMap<Long, Collection>()
    private val collectionItems = ConcurrentHashMap<Long, List<Item>>()

    /** Forgets everything (sign-out). */
    fun clear() {
        pages.clear(); videos.clear(); collections.clear(); collectionItems.clear()
    }

    class CollectionStorage(private val id: Long) {
        /** Fails with NoSuchElementException when nothing is stored under the id. */
        fun get(): Single<Collection> = Single.fromCallable { collections[id] ?: throw NoSuchElementException("collection $id") }

        fun save(collection: Collection): Single<Collection> = Single.fromCallable { collection.also { collections[id] = it } }

        fun clearItems(): Completable = Completable.fromAction { collectionItems.remove(id) }

        /** Appends the page's items to those stored (at once). */
        fun saveItems(page: CollectionItemsPage) {
            collectionItems[id] = items + page.items
        }

        val items: List<Item> get() = collectionItems[id].orEmpty()
    }
}
