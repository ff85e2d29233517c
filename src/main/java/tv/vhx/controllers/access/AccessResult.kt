package tv.vhx.controllers.access

import tv.vhx.ui.item.ItemContext

/** Outcome of an access check on an item. */
sealed class AccessResult {
    object Granted : AccessResult()

    /** Denied, with what the user lacks for [itemContext]. */
    sealed class AccessDenied(open val itemContext: ItemContext<*>) : AccessResult() {
        data class RequiresAuthentication(override val itemContext: ItemContext<*>) : AccessDenied(itemContext)
        data class RequiresSubscription(override val itemContext: ItemContext<*>) : AccessDenied(itemContext)
        data class RequiresPurchase(override val itemContext: ItemContext<*>) : AccessDenied(itemContext)
    }
}
