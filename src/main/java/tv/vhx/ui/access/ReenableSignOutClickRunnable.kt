/*
 * Restores clickability of the view that SignOutClickListener disabled on mobile.
 */
package tv.vhx.ui.access

import android.view.View

class ReenableSignOutClickRunnable(@JvmField val clickedView: View) : Runnable {
    override fun run() { clickedView.isClickable = true }
}
