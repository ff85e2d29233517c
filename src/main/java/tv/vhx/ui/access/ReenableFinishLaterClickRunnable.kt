package tv.vhx.ui.access

import android.view.View

/**
 * Re-enables the view that CloseGateClickListener2 disabled on mobile.
 */
class ReenableClickRunnable4(@JvmField val clickedView: View) : Runnable {
    override fun run() { clickedView.isClickable = true }
}
