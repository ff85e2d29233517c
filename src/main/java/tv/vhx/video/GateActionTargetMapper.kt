/*
 * Maps each gate action to a navigation target through a fresh GateActionRouter for
 * Screen.VIDEO_MOBILE per call.
 */
package tv.vhx.video

import tv.vhx.api.analytics.Screen
import tv.vhx.controllers.access.GateAction
import tv.vhx.navigation.NavigationTarget
import tv.vhx.routing.GateActionRouter

internal object GateActionTargetMapper : (GateAction) -> NavigationTarget {

    override fun invoke(gateAction: GateAction) =
        GateActionRouter(Screen.VIDEO_MOBILE).getTargetFor(gateAction)
}
