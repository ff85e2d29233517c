package tv.vhx.navigation

/** A host (activity) that opens [NavigationTarget]s: HomeActivity on phones/tablets, TvHomeActivity on TV. */
interface NavigationController {
    fun navigateTo(navigationTarget: NavigationTarget)
}
