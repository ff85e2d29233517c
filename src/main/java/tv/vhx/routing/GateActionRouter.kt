package tv.vhx.routing

import tv.vhx.api.analytics.Screen
import tv.vhx.controllers.access.GateAction
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.GateFragment

/**
 * The gate for a denied access: sign in → auth gate, subscribe → subscription gate, purchase →
 * TVOD gate for the first product that sells the item (roadblock when none does).
 */
class GateActionRouter(val screen: Screen) {

    fun getTargetFor(gateAction: GateAction): NavigationTarget = when (gateAction) {
        is GateAction.SignIn -> NavigationTarget.Gate.Auth(AuthGateFragment.FirstStep.SIGN_IN)
        is GateAction.Subscribe -> NavigationTarget.Gate.Subscription
        is GateAction.Purchase -> gateAction.products.firstOrNull()
            ?.let { NavigationTarget.Gate.Tvod(GateFragment.BuyInfo(it.id, it.sku.orEmpty())) }
            ?: NavigationTarget.Gate.Roadblock
    }
}
