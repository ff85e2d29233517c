/*
 * Click handler that signs the user out through the fragment's HomeActivity, locking the clicked
 * view for delayMillis on mobile to stop repeat taps.
 */
package tv.vhx.ui.access

import android.view.View
import tv.vhx.home.HomeActivity
import tv.vhx.util.Device

class SignOutClickListener(
    @JvmField val clickedView: View,
    @JvmField val delayMillis: Long,
    @JvmField val fragment: GateFragment
) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (Device.isMobile()) {
            clickedView.isClickable = false
            clickedView.postDelayed(ReenableSignOutClickRunnable(clickedView), delayMillis)
        }
        // If the fragment has no HomeActivity, the click only applies the lock.
        val activity: HomeActivity? = fragment.homeActivity
        activity?.signOut()
    }
}
