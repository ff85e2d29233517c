package tv.vhx

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import tv.vhx.api.analytics.Screen
import tv.vhx.home.HomeActivity
import tv.vhx.util.connectivity.NetworkErrorView

/**
 * Base of the app's phone/tablet screens: knows its host activity and analytics screen, and
 * takes the back key and app events the host passes down.
 */
abstract class BaseFragment : Fragment() {

    /** The analytics screen this fragment shows, if any. */
    open val screen: Screen? = null

    val homeActivity: HomeActivity? get() = activity as? HomeActivity

    /** Inflates [layoutRes] as this fragment's view. */
    open fun inflate(inflater: LayoutInflater, @LayoutRes layoutRes: Int, container: ViewGroup?): View =
        inflater.inflate(layoutRes, container, false)

    fun <T : View> findViewById(@IdRes id: Int): T? = view?.findViewById(id)

    /** Called by the host on back; true when this fragment handled it. */
    open fun onBackPressed(): Boolean = false

    /** Called by the host when the app comes back to the foreground. */
    open fun onEnteredForeground() {}

    /** Called by the host when its tab bar changes height. */
    open fun onTabBarHeightChanged() {}

    /** Removes the network-error overlay shown over this screen, if any. */
    fun hideNoNetworkOverlay() {
        (view as? ViewGroup)?.let { root ->
            (0 until root.childCount).map(root::getChildAt).filterIsInstance<NetworkErrorView>().forEach { it.dismiss() }
        }
    }
}
