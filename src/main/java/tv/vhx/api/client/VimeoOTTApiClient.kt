package tv.vhx.api.client

import com.valrebex.player.ott.models.video.LatestVideoLiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video
import tv.vhx.api.response.CollectionItemsPage
import tv.vhx.api.response.ProductsPage
import tv.vhx.api.response.ResultsPage
import tv.vhx.billing.ReceiptData

/**
 * Client of the site's content API (paths in stubs/API.md). Pages are 1-based; a null page
 * size lets the server choose.
 */
class VimeoOTTApiClient {

    /** LOCAL: the stored copy first (if any), then the network one; REMOTE: the network only. */
    enum class FetchPriorityStrategy { LOCAL, REMOTE }

    fun collection(id: Long) = CollectionApi(id)
    fun video(id: Long) = VideoApi(id)
    fun product(id: Long) = ProductApi(id)
    fun liveEvent(id: Long) = LiveEventApi(id)
    val searchApi = SearchApi()

    /** The site's home: its top-level collections, in order. */
    fun browse(page: Int, perPage: Int? = null): Single<CollectionItemsPage> =
        ApiHttp.single("browse", mapOf("page" to page, "per_page" to perPage))

    class CollectionApi(val id: Long) {
        fun get(): Single<Collection> = ApiHttp.single("collections/$id")

        /**
         * One page of the collection's items, [sort] as the server names it (e.g. "default",
         * "alphabetical", "scheduled_date"). Without [remoteOnly], a page kept from an earlier
         * call is emitted first.
         */
        fun items(page: Int, perPage: Int? = null, remoteOnly: Boolean = false, sort: String? = null): Flowable<CollectionItemsPage> {
            val key = "collections/$id/items?$page,$perPage,$sort"
            val remote = ApiHttp.single<CollectionItemsPage>("collections/$id/items", mapOf("page" to page, "per_page" to perPage, "sort" to sort))
                .doOnSuccess { VimeoOTTLocalStorage.pages[key] = it }
            val local = if (remoteOnly) Maybe.empty<CollectionItemsPage>() else Maybe.fromCallable<CollectionItemsPage> { VimeoOTTLocalStorage.pages[key] }
            return Flowable.concat(local.toFlowable(), remote.toFlowable())
        }
    }

    class VideoApi(val id: Long) {
        fun get(strategy: FetchPriorityStrategy = FetchPriorityStrategy.REMOTE): Observable<OttVideo> {
            val remote = ApiHttp.single<Video>("videos/$id").map<OttVideo> { it }.doOnSuccess { VimeoOTTLocalStorage.videos[id] = it }
            val local = if (strategy == FetchPriorityStrategy.LOCAL) Maybe.fromCallable<OttVideo> { VimeoOTTLocalStorage.videos[id] } else Maybe.empty<OttVideo>()
            return Observable.concat(local.toObservable(), remote.toObservable())
        }
    }

    class ProductApi(val id: Long) {
        fun get(): Single<OTTProduct> = ApiHttp.single("products/$id")

        /** The items (videos, collections) the product unlocks. */
        fun items(page: Int = 1, perPage: Int? = null): Observable<CollectionItemsPage> =
            ApiHttp.single<CollectionItemsPage>("products/$id/items", mapOf("page" to page, "per_page" to perPage)).toObservable()
    }

    class LiveEventApi(val id: Long) {
        fun get(): Single<LiveEvent> = ApiHttp.single("live_events/$id")
        val status: Single<LatestVideoLiveStatus>
            get() = ApiHttp.single("live_events/$id/status")
    }

    class SearchApi {
        /** Free-text search over videos, collections and live events. */
        fun search(query: String, page: Int = 1, perPage: Int? = null): Single<ResultsPage> =
            ApiHttp.single("search", mapOf("q" to query, "page" to page, "per_page" to perPage))

        /** Videos whose metadata (cast, crew, tags, ...) holds the given key/value. */
        fun videos(metadata: SearchableMetadata, page: Int = 1, perPage: Int? = null): Single<ResultsPage> =
            ApiHttp.single("search/videos", mapOf("key" to metadata.queryKey, "value" to metadata.queryValue, "page" to page, "per_page" to perPage))
    }

    /** The signed-in user's lists: My List (watchlist) and Continue watching (resume). */
    class UserApiClient {
        val myListApi = ListApi("me/watchlist")
        val resumeApi = ListApi("me/resume")
        fun me(): Single<User> = ApiHttp.single("me")
    }

    /** A list of catalogue items kept by the server for the user; item ids are unique in the catalogue. */
    class ListApi(private val path: String) {
        fun items(page: Int, perPage: Int? = null): Single<CollectionItemsPage> =
            ApiHttp.single(path, mapOf("page" to page, "per_page" to perPage))

        fun contains(itemId: Long): Single<Boolean> =
            ApiHttp.single<Membership>("$path/$itemId").map { it.onList }

        /** Adds (or updates, e.g. with a resume position) the item. */
        fun add(itemId: Long, body: Any? = null): Completable = ApiHttp.completable("PUT", "$path/$itemId", body)
        fun remove(itemId: Long): Completable = ApiHttp.completable("DELETE", "$path/$itemId")

        private class Membership(val onList: Boolean = false)
    }

    /** The signed-in user's TVOD purchases (rentals and buys). */
    class PurchasesApiClient {
        fun items(page: Int, perPage: Int? = null): Single<ProductsPage> =
            ApiHttp.single("me/purchases", mapOf("page" to page, "per_page" to perPage))

        /** Purchases whose access period is over (rentals past their end). */
        fun listExpired(): Single<List<ExpiredPurchase>> = ApiHttp.single("me/purchases/expired")

        fun delete(productId: Long): Completable = ApiHttp.completable("DELETE", "me/purchases/$productId")

        /** Records an app-store purchase of the product; the server checks [receipt] and unlocks it. */
        fun add(productId: Long, receipt: ReceiptData): Completable =
            ApiHttp.completable("POST", "me/purchases", mapOf("product_id" to productId, "receipt" to receipt))

        class ExpiredPurchase(val productId: Long = 0)
    }
}
