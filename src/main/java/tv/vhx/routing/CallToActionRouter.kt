package tv.vhx.routing

import tv.vhx.api.analytics.Screen
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.item.action.CallToAction

/**
 * Where a pressed call-to-action button leads: the gates for sign in / subscribe / buy, the roadblock
 * (how to watch), the video for start/resume watching; informative buttons lead nowhere.
 */
class CallToActionRouter(val screen: Screen) {

    fun getTargetFor(callToAction: CallToAction): NavigationTarget = when (callToAction) {
        is CallToAction.Authenticate -> NavigationTarget.Gate.Auth(AuthGateFragment.FirstStep.SIGN_IN)
        is CallToAction.Subscribe -> NavigationTarget.Gate.Subscription
        is CallToAction.HowToWatch -> NavigationTarget.Gate.Roadblock
        is CallToAction.Purchase -> NavigationTarget.Gate.Tvod(GateFragment.BuyInfo(callToAction.productId ?: 0L, callToAction.sku))
        is CallToAction.ResumeWatching, is CallToAction.StartWatching -> ItemRouter(screen).getTargetFor(callToAction.itemContext)
        is CallToAction.SetReminder, is CallToAction.PreOrdered, is CallToAction.WatchLive -> NavigationTarget.None
    }
}
