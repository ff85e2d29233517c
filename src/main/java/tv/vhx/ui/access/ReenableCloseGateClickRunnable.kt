/*
 * Restores clickability of the view that CloseGateClickListener disabled on mobile.
 */
package tv.vhx.ui.access

import android.view.View

class ReenableCloseGateClickRunnable(@JvmField val clickedView: View) : Runnable {
    override fun run() { clickedView.isClickable = true }
}
