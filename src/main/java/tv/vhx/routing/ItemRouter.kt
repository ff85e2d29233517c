package tv.vhx.routing

import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.navigation.NavigationOptions
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.item.ItemContext

/**
 * Decides where selecting an item leads: a collection or product details screen, a live event, or a
 * video (any other item). [screen] is the screen the selection happens on (for analytics).
 */
class ItemRouter(val screen: Screen) {

    fun getTargetFor(itemContext: ItemContext<*>, vararg options: NavigationOptions): NavigationTarget {
        val parent = itemContext.parent
        return when (val item = itemContext.item) {
            is Collection -> NavigationTarget.Collection(item.id, parent, itemContext)
            is OTTProduct -> NavigationTarget.Product(item.id, parent, itemContext)
            is LiveEvent -> NavigationTarget.LiveEvent(item.id, parent, options.toList(), itemContext)
            else -> NavigationTarget.Video(item.id, parent, options.toList(), itemContext)
        }
    }
}
