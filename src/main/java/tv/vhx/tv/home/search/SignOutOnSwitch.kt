/*
 * Asks the host TvHomeActivity to sign out; with any other host or none, it does nothing.
 */
package tv.vhx.tv.home.search

import tv.vhx.tv.home.TvHomeActivity

internal class SignOutOnSwitch(private val fragment: TvSearchFragment) : () -> Unit {
    override fun invoke() {
        (fragment.activity as? TvHomeActivity)?.signOut()
    }
}
