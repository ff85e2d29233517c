package tv.vhx.ui.access

import android.view.View

/**
 * Re-enables the view that FinishLaterClickListener disabled on mobile.
 */
class ReenableFinishLaterClickRunnable(@JvmField val clickedView: View) : Runnable {
    override fun run() { clickedView.isClickable = true }
}
