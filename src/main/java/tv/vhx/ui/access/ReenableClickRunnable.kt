/*
 * Runnable that makes a view clickable again after BackClickListener has disabled it.
 */
package tv.vhx.ui.access

import android.view.View

class ReenableClickRunnable(@JvmField val clickedView: View) : Runnable {
    override fun run() { clickedView.isClickable = true }
}
