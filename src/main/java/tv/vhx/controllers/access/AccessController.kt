package tv.vhx.controllers.access

import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.controllers.UserController
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Branded

/**
 * Entitlement checks. An item is sold by the products it lists (a video's `product_ids`; a
 * product sells itself); one with no product is free. The server says which products the
 * user has unlocked (a subscription unlocks the subscription products).
 */
object AccessController {

    fun isProductUnlocked(productId: Long): Boolean = productId in AccessApiClient.unlockedProductIdsValue

    /** The products that give access to [item]. */
    fun productIdsOf(item: Item): List<Long> = when (item) {
        is OttVideo -> item.productIds.orEmpty()
        is OTTProduct -> listOf(item.id)
        else -> emptyList()
    }

    /** My List (and other per-user features) need a signed-in user. */
    fun checkMyList(itemContext: ItemContext<*>): AccessResult =
        if (UserController.isSignedIn) AccessResult.Granted else AccessResult.AccessDenied.RequiresAuthentication(itemContext)

    /** Reading is open; posting comments needs a signed-in user. */
    fun checkComments(itemContext: ItemContext<*>): AccessResult = checkMyList(itemContext)

    /** Whether the user may watch the item. */
    fun checkWatch(itemContext: ItemContext<*>): AccessResult {
        val productIds = productIdsOf(itemContext.item)
        return when {
            productIds.isEmpty() || productIds.any(::isProductUnlocked) -> AccessResult.Granted
            !UserController.isSignedIn -> AccessResult.AccessDenied.RequiresAuthentication(itemContext)
            Branded.isPaid() && UserController.user?.subscribed != true -> AccessResult.AccessDenied.RequiresSubscription(itemContext)
            else -> AccessResult.AccessDenied.RequiresPurchase(itemContext)
        }
    }
}
