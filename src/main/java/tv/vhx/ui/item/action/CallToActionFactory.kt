package tv.vhx.ui.item.action

import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.controllers.UserController
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/**
 * Decides the call to actions of an item from the user's access: watch when its first video (on a
 * product's details, the product) is unlocked, otherwise subscribe (a signed-in user of a paid site
 * without a subscription) or buy, plus sign in when signed out.
 */
object CallToActionFactory {

    /** [seasonId]: the selected season of a series, whose first episode the actions refer to. */
    data class Config(val seasonId: Long? = null)

    fun from(
            itemContext: ItemContext<*>,
            siteApiClient: VimeoOTTApiClient,
            config: Config = Config(),
    ): Single<List<CallToAction>> = Single.fromCallable {
        when (val item = itemContext.item) {
            is LiveEvent -> listOf(CallToAction.WatchLive(itemContext))
            is OttVideo -> forVideo(siteApiClient, itemContext, ItemContext(item, itemContext.parent))
            is Collection -> firstVideo(siteApiClient, config.seasonId ?: item.id)
                    ?.let { forVideo(siteApiClient, itemContext, ItemContext(it, ContextParent.from(item))) }.orEmpty()
            is OTTProduct -> siteApiClient.product(item.id).items().blockingFirst().items.firstOrNull()
                    .let { first -> (first as? Collection)?.let { firstVideo(siteApiClient, it.id) } ?: first as? OttVideo }
                    ?.let { forVideo(siteApiClient, itemContext, ItemContext(it, ContextParent.Product(item.id)), itemContext) }.orEmpty()
            else -> emptyList()
        }
    }.subscribeOn(Schedulers.io())

    /** The first video of a collection, looking one level down (a series' first season). */
    private fun firstVideo(siteApiClient: VimeoOTTApiClient, collectionId: Long, depth: Int = 0): OttVideo? =
            when (val first: Item? = siteApiClient.collection(collectionId).items(1, 1, true).blockingFirst().items.firstOrNull()) {
                is OttVideo -> first
                is Collection -> if (depth == 0) firstVideo(siteApiClient, first.id, 1) else null
                else -> null
            }

    /** [sold]: what is bought to watch [video] (the product on its own details), whose product (id, SKU) the purchase names. */
    private fun forVideo(siteApiClient: VimeoOTTApiClient, itemContext: ItemContext<*>, video: ItemContext<OttVideo>,
                         sold: ItemContext<*> = video): List<CallToAction> {
        val unlock by lazy {
            val product = sold.item as? OTTProduct ?: AccessController.productIdsOf(sold.item).firstOrNull()?.let { siteApiClient.product(it).get().blockingGet() }
            CallToAction.Purchase(sold, product?.id, product?.sku.orEmpty())
        }
        return when (AccessController.checkWatch(sold)) {
            AccessResult.Granted -> listOf(if (UserController.withResumeManager { it.playState(video.item.id).blockingGet() } != null)
                CallToAction.ResumeWatching(video) else CallToAction.StartWatching(video))
            is AccessResult.AccessDenied.RequiresAuthentication -> listOf(unlock, CallToAction.Authenticate(itemContext))
            is AccessResult.AccessDenied.RequiresSubscription -> listOf(CallToAction.Subscribe(itemContext))
            is AccessResult.AccessDenied.RequiresPurchase -> listOf(unlock)
        }
    }
}
