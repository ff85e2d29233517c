/*
 * Click handler for finishing later: it calls closeGateStack on the fragment, the same action the
 * close-gate listener takes.
 */
package tv.vhx.ui.access

import android.view.View
import tv.vhx.util.Device

class FinishLaterClickListener(
    @JvmField val clickedView: View,
    @JvmField val delayMillis: Long,
    @JvmField val fragment: GateFragment
) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (Device.isMobile()) {
            clickedView.isClickable = false
            // On mobile, taps are ignored until this runnable restores clickability after
            // delayMillis.
            clickedView.postDelayed(ReenableFinishLaterClickRunnable(clickedView), delayMillis)
        }
        fragment.closeGateStack()
    }
}
