/*
 * Click handler that passes a back tap to the fragment's onBackPressed, briefly blocking repeat
 * taps on mobile.
 */
package tv.vhx.ui.access

import android.view.View
import tv.vhx.util.Device

class BackClickListener(
    @JvmField val clickedView: View,
    @JvmField val delayMillis: Long,
    @JvmField val fragment: GateFragment
) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (Device.isMobile()) {
            clickedView.isClickable = false
            // Clickability returns when this runnable runs, delayMillis later.
            clickedView.postDelayed(ReenableClickRunnable(clickedView), delayMillis)
        }
        fragment.onBackPressed()
    }
}
