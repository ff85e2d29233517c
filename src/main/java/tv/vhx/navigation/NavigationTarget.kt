package tv.vhx.navigation

import tv.vhx.api.analytics.Screen
import tv.vhx.controllers.access.GateAction
import tv.vhx.routing.GateActionRouter
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.RoadblockGateFragment
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/**
 * Where a user action leads, as the routers decide it. Each [NavigationController] opens it its own way
 * (phone: details fragments and gates in HomeActivity; TV: TvHomeActivity's screens).
 * [itemContext] is the item when the router had it (absent for targets built from ids only).
 */
sealed class NavigationTarget {

    data class Video(
        val videoId: Long,
        val contextParent: ContextParent? = null,
        val options: List<NavigationOptions> = emptyList(),
        val itemContext: ItemContext<*>? = null
    ) : NavigationTarget()

    data class LiveEvent(
        val liveEventId: Long,
        val contextParent: ContextParent? = null,
        val options: List<NavigationOptions> = emptyList(),
        val itemContext: ItemContext<*>? = null
    ) : NavigationTarget()

    /** A collection (category, series, season, ...) details screen. */
    data class Collection(
        val collectionId: Long,
        val contextParent: ContextParent? = null,
        val itemContext: ItemContext<*>? = null
    ) : NavigationTarget()

    /** A product (TVOD) details screen. */
    data class Product(
        val productId: Long,
        val contextParent: ContextParent? = null,
        val itemContext: ItemContext<*>? = null
    ) : NavigationTarget()

    /** An access gate; [newFragment] builds it, to be shown in the host's `R.id.gate_container`. */
    sealed class Gate : NavigationTarget() {
        abstract fun newFragment(): GateFragment

        data class Auth(val firstStep: AuthGateFragment.FirstStep) : Gate() {
            override fun newFragment(): GateFragment = AuthGateFragment.newInstance(firstStep)
        }

        object Subscription : Gate() {
            override fun newFragment(): GateFragment = SubscriptionGateFragment()
        }

        data class Tvod(val buyInfo: GateFragment.BuyInfo) : Gate() {
            override fun newFragment(): GateFragment = TvodGateFragment.newInstance(buyInfo)
        }

        object Roadblock : Gate() {
            override fun newFragment(): GateFragment = RoadblockGateFragment()
        }
    }

    /** Nothing to open. */
    object None : NavigationTarget()

    /** Builds the target of a [GateAction] (same as [GateActionRouter]). */
    class Factory(private val screen: Screen) {
        fun getTargetFor(gateAction: GateAction): NavigationTarget = GateActionRouter(screen).getTargetFor(gateAction)
    }
}
